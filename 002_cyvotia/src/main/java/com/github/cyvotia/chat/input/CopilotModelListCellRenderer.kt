/*
 * Renders each entry of the model picker list as a Swing panel. Separator items become a label
 * below a group header line, styled as a link for the "Manage models..." entry and as a smaller
 * muted vendor heading otherwise. Model items show the model name on the left and a right-aligned
 * cost or provider hint after horizontal glue. Row colors follow the list's selection state.
 */
package com.github.cyvotia.chat.input

import com.intellij.ui.Gray
import com.intellij.ui.GroupHeaderSeparator
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class CopilotModelListCellRenderer : ListCellRenderer<CopilotModelItem> {

    override fun getListCellRendererComponent(
        list: JList<out CopilotModelItem>,
        value: CopilotModelItem?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): JPanel {
        val item = value
        // Separator rows return early, so they skip selection coloring and always use the list
        // background.
        if (item != null && item.isSeparator) {
            val separatorPanel = JPanel(BorderLayout())
            val insets = JBUI.insets(0, 0, 0, 0)

            // Only the exact "Manage models..." text gets the larger blue styling and a bottom gap
            // under its header line; any other separator name is treated as a vendor heading.
            when (item.separatorName) {
                "Manage models..." -> {
                    val manageLabel = JLabel(item.separatorName)
                    manageLabel.foreground = JBColor.BLUE
                    manageLabel.font = manageLabel.font.deriveFont(manageLabel.font.size2D * 1.1f)

                    separatorPanel.add(manageLabel, BorderLayout.SOUTH)
                    separatorPanel.add(GroupHeaderSeparator(JBUI.insets(0, 0, 8, 0)), BorderLayout.CENTER)
                }

                else -> {
                    // Vendor group separator
                    val vendorLabel = JLabel(item.separatorName)
                    vendorLabel.foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                    vendorLabel.font = vendorLabel.font.deriveFont(vendorLabel.font.size2D * 0.9f)

                    separatorPanel.add(vendorLabel, BorderLayout.SOUTH)
                    separatorPanel.add(GroupHeaderSeparator(insets), BorderLayout.CENTER)
                }
            }

            separatorPanel.background = list.background
            return separatorPanel
        }
        val component = object : JPanel() {
            override fun getPreferredSize(): Dimension {
                val preferredSize = super.getPreferredSize()
                // Widens the row beyond its laid-out size: one 'M' width when the model has no
                // provider name, four when it has one. For example, with 'M' 8 px wide, a provider
                // row gains 32 px.
                val multiplier =
                    if (value?.model?.providerName == null) getFontMetrics(font).charWidth('M') else 4 *
                            getFontMetrics(font).charWidth('M')
                return Dimension(preferredSize.width + multiplier, preferredSize.height)
            }
        }
        component.layout = BoxLayout(component, BoxLayout.X_AXIS)
        val nameLabel = JLabel(value?.model?.modelName)
        component.add(nameLabel)
        component.add(Box.createHorizontalGlue())
        val multiplierText = getMultiplierText(value)
        if (multiplierText.isNotEmpty()) {
            val multiplierLabel = JLabel(multiplierText)
            // Swing renders a combo box's closed display value with index -1, so the hint is
            // hidden there and shown only inside the open list.
            multiplierLabel.isVisible = index != -1
            multiplierLabel.foreground =
                JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
            multiplierLabel.font = multiplierLabel.font.deriveFont(multiplierLabel.font.size2D * 0.9f)
            component.add(multiplierLabel)
        }
        if (isSelected) {
            component.background = list.selectionBackground
            component.foreground = list.selectionForeground
        } else {
            component.background = list.background
            component.foreground = list.foreground
        }
        return component
    }

    private fun getMultiplierText(value: CopilotModelItem?): String {
        return when {
            // Cases are checked in order: the "auto" family first, then a billing multiplier, then
            // the provider name, and finally empty, which adds no label.
            value?.model?.modelFamily == "auto" -> "variable"
            value?.model?.billing?.multiplier != null -> {
                val multiplier = value.model?.billing?.multiplier
                // A non-premium model with multiplier 0.0 reads "included". Otherwise the value is
                // printed with an x, so 1.0 becomes "1.0x" and a premium 0.0 becomes "0.0x".
                if (!value.model?.billing?.isPremium!! && multiplier == 0.0) "included" else "${multiplier}x"
            }

            else -> value?.model?.providerName ?: ""
        }
    }
}
