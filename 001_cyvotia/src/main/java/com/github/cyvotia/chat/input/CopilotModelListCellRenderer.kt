/*
 * Draws each row of the model picker as a fresh Swing component on every call. Separator items
 * become a section header: a GroupHeaderSeparator line with a label beneath it. The "Manage
 * models..." entry gets a larger blue label, and every other header gets a smaller gray label with
 * an indent. Model rows show the name on the left and a gray hint from getMultiplierText, which
 * horizontal glue pushes to the right. Each row sits inside an opaque wrapper, so the first and
 * last entries can get extra vertical space outside the selection highlight.
 */
package com.github.cyvotia.chat.input

import com.intellij.ui.Gray
import com.intellij.ui.GroupHeaderSeparator
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Graphics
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
        cellHasFocus: Boolean,
    ): JPanel {
        val internalVerticalPadding = JBUI.scale(4) // More padding for non-separator items
        // Separators are detected by the isSeparator flag rather than by position; a null value
        // falls through to the model-row path.
        if (value?.isSeparator == true) {
            val panel = JPanel(BorderLayout())
            val parentInsets = JBUI.insets(0, 0, 0, 0)
            
            if (value.separatorName=="Manage models...") {
                // Render "Manage models..." in blue
                val label = JLabel(value.separatorName)
                label.foreground = JBColor.BLUE
                label.font = label.font.deriveFont(label.font.size2D * 1.1f)
                val header = label
                panel.add(header, BorderLayout.SOUTH)
                // With BorderLayout the CENTER line sits above the SOUTH label, so the rule is
                // drawn over the header text; this variant adds 8 scaled pixels of bottom inset to
                // the line.
                panel.add(GroupHeaderSeparator(JBUI.insets(0,0,8,0)), BorderLayout.CENTER)
            } else {
                // Create section header with standard GroupHeaderSeparator
                val label = JLabel(value.separatorName)
                label.foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                label.font = label.font.deriveFont(label.font.size2D * 0.9f)
                // The 12-pixel indent matches the left strut of popup model rows, so header text
                // lines up with model names.
                label.border = JBUI.Borders.empty(0, 12, 0, 0)
                val header = label

                panel.add(header, BorderLayout.SOUTH)
                panel.add(GroupHeaderSeparator(parentInsets), BorderLayout.CENTER)
            }
            
            panel.background = list.background
            panel.accessibleContext.accessibleName = value.separatorName
            return panel
        }

        val contentPanel = object : JPanel() {
            // The panel is non-opaque, so the highlight is filled here by hand. It is skipped for
            // index -1, which Swing uses for the combo box's own display area, so the closed combo
            // never shows a selection fill.
            override fun paintComponent(g: Graphics) {
                // Paint the selection highlight behind the non-opaque content
                if (isSelected && index >= 0 && value != null) {
                    g.color = list.selectionBackground
                    g.fillRect(0, 0, width, height)
                }
                super.paintComponent(g)
            }
        }.apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false
            border = JBUI.Borders.empty(internalVerticalPadding, 0, internalVerticalPadding, 0) // top and bottom padding only
        }

        // Add model name (left-aligned)
        if(index >= 0) {
            // Popup rows (index >= 0) get a 12-pixel indent; the closed combo's display cell
            // (index -1) gets only 4.
            contentPanel.add(Box.createHorizontalStrut(JBUI.scale(12)))
        } else {
            // standard padding
            contentPanel.add(Box.createHorizontalStrut(JBUI.scale(4)))
        }
        // A null value or model gives a label with no text.
        val modelName = JLabel(value?.model?.modelName)
        contentPanel.add(modelName)
       
        // Push multiplier text to the right with some padding
        contentPanel.add(Box.createHorizontalGlue())
        // Add multiplier text panel if available
        (getMultiplierText(value)).takeIf { it.isNotEmpty() }?.let { text ->
            contentPanel.add(Box.createHorizontalStrut(JBUI.scale(16)))
            val multiplier = JLabel(text).apply {
                // The hint is hidden in the closed combo and shown only in popup rows.
                isVisible = index!=-1
                // Use gray color for multiplier text to make it subtle
                foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                font = font.deriveFont(font.size2D * 0.9f)
            }
            contentPanel.add(multiplier)
            if(index >= 0) {
                contentPanel.add(Box.createHorizontalStrut(JBUI.scale(12)))
            }
        }

        // Handle selection colors
        if (isSelected) {
            modelName.foreground = list.selectionForeground
        } else {
            modelName.foreground = list.foreground
        }

        // Check if this is the first or last item
        val isFirstItem = index == 0
        // Example: with 5 entries, index 0 gets a 6-pixel top spacer and index 4 gets a 6-pixel
        // bottom spacer; other rows get none.
        val isLastItem = index == list.model.size-1
        
        // Add extra vertical padding for first and last items using border spacers
        val topPadding = if (isFirstItem) JBUI.scale(6) else 0
        val bottomPadding = if (isLastItem) JBUI.scale(6) else 0
        
        // Wrap content panel with spacers if needed
        val wrapperPanel = JPanel(BorderLayout()).apply {
            // The wrapper paints the plain list background, so the spacers stay unhighlighted and
            // only the content panel shows the selection.
            isOpaque = true
            background = list.background
            border = JBUI.Borders.empty()
            
            // Center the content panel
            add(contentPanel, BorderLayout.CENTER)
            
            // Add top spacer if needed
            if (topPadding > 0) {
                add(Box.createVerticalStrut(topPadding), BorderLayout.NORTH)
            }
            
            // Add bottom spacer if needed
            if (bottomPadding > 0) {
                add(Box.createVerticalStrut(bottomPadding), BorderLayout.SOUTH)
            }
        }
        wrapperPanel.accessibleContext.accessibleName = (value?.model?.modelName)
        return wrapperPanel
    }

    /**
     * Picks the right-hand hint. Family "auto" gives "variable". A non-null multiplier gives
     * "included" when it is 0.0 on a non-premium model; otherwise a multiplier of 1.5 gives
     * "1.5x". With no multiplier it falls back to the provider name, or to an empty string, which
     * suppresses the hint label.
     */
    private fun getMultiplierText(value: CopilotModelItem?): String {
        val multiplierText = when {
            value?.model?.modelFamily == "auto" -> "variable"
            value?.model?.billing?.multiplier != null ->
                if (value.model?.billing?.isPremium != true && value.model?.billing?.multiplier == 0.0)
                    "included"
                else
                    "${value.model?.billing?.multiplier}x"
            else -> value?.model?.providerName ?: ""
        }
        return multiplierText
    }
}
