package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.Messages
import com.intellij.ui.TitledSeparator
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

/**
 * Shared UI utilities for settings screens.
 */
object SettingsUiUtils {
    /**
     * Created on first use only. It borrows the label font of a real TitledSeparator so custom
     * titles match plain ones.
     */
    val titledSeparatorFont: Font by lazy { TitledSeparator("").getLabel().font }

    /**
     * Creates a warning icon label with the given tooltip.
     */
    @JvmStatic
    fun createWarningIcon(
        tooltip: String,
    ): JLabel =
        JLabel(AllIcons.General.Warning).apply {
            toolTipText = tooltip
            // The hand cursor hints that the icon has a tooltip to hover.
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

    /**
     * Same as createWarningIcon but with the context-help icon.
     */
    @JvmStatic
    fun createHelpIcon(
        tooltip: String,
    ): JLabel =
        JLabel(AllIcons.General.ContextHelp).apply {
            toolTipText = tooltip
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

    /**
     * Creates a TitledSeparator with an optional warning icon after the title.
     * When no warning tooltip is provided, returns a plain TitledSeparator.
     */
    @JvmStatic
    fun createTitledSeparatorWithOptionalWarning(
        title: String,
        warningTooltip: String?,
        enabled: Boolean = true,
    ): JComponent {
        // With no tooltip, enabled is ignored and the plain separator is returned.
        if (warningTooltip == null) {
            return TitledSeparator(title)
        }
        // Outer panel: title with warning icon on the left, separator line filling the rest
        val centerPanel =
            JPanel(BorderLayout()).apply {
                isOpaque = false
            }

        // Title with icon in a flow layout for natural alignment
        val titleWithIconPanel =
            JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                isOpaque = false
            }

        val titleLabel =
            JLabel(title).apply {
                font = titledSeparatorFont
                // enabled affects only the title text; the icon and the line keep their normal
                // look.
                isEnabled = enabled
            }
        titleWithIconPanel.add(titleLabel)
        titleWithIconPanel.add(createWarningIcon(warningTooltip))
        // The right border keeps a gap between the icon and the start of the line.
        titleWithIconPanel.border = JBUI.Borders.emptyRight(8)
        centerPanel.add(titleWithIconPanel, BorderLayout.WEST)

        // Continuous line using GridBagLayout with fill
        val separatorPanel =
            JPanel(GridBagLayout()).apply {
                isOpaque = false
            }

        val gbc =
            GridBagConstraints().apply {
                fill = GridBagConstraints.HORIZONTAL
                // Weight 1.0 with horizontal fill stretches the line over the remaining width.
                // Without the weight, GridBagLayout would center it at its preferred size.
                weightx = 1.0
            }

        val separator = JSeparator()
        separatorPanel.add(separator, gbc)

        centerPanel.add(separatorPanel, BorderLayout.CENTER)
        return centerPanel
    }

    @JvmStatic
    fun confirmResetToDefaults(): Boolean {
        val answer =
            Messages.showYesNoDialog(
                CopilotBundle.get("copilot.settings.autoApprove.resetDefaults.message"),
                CopilotBundle.get("copilot.settings.autoApprove.resetDefaults.title"),
                Messages.getWarningIcon(),
            )
        // Only an explicit Yes confirms; No or closing the dialog returns false.
        return answer == Messages.YES
    }
}
