/*
 * Stacks a clickable header above a content area; content added through addContent is hidden at
 * first. Clicking the header panel flips the content's visibility and then picks the chevron card
 * from the new state. While the content is shown, the card is the down chevron (COLLAPSE); while
 * it is hidden, the card is the right chevron (EXPAND). toggleIcon relies on toggleContent having
 * already changed visibility.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.intellij.ui.JBColor
import java.awt.CardLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

class CollapsiblePanel(title: String) : JPanel() {

    private val collapseTrigger = JLabel(title).apply {
        border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
        foreground = JBColor.GRAY
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    private val contentPanel = JPanel(GridBagLayout()).apply {
        border = BorderFactory.createEmptyBorder()
    }

    private val collapseTriggerIcon = JPanel(CardLayout()).apply {
        // CardLayout shows the first card added, so the header starts with the right chevron,
        // which matches the content being hidden once addContent has run.
        add(JLabel(CopilotIcons.ChevronRight), EXPAND)
        add(JLabel(CopilotIcons.ChevronDown), COLLAPSE)
    }

    init {
        // Vertical box layout, so the header sits above the content panel.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        val collapseTriggerPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            border = Style.Borders.collapsiblePanelBorder
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    toggleContent()
                }
            })
            add(collapseTriggerIcon)
            add(collapseTrigger)
        }

        add(collapseTriggerPanel)
        add(contentPanel)
    }

    fun addContent(component: Component) {
        contentPanel.add(component, GridBagConstraints().apply {
            gridx = 0
            gridy = GridBagConstraints.RELATIVE
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        })
        // Every call hides the content, whether or not it was open, and leaves the icon card as it
        // is.
        contentPanel.isVisible = false
    }

    private fun toggleContent() {
        // Visibility is the only collapse state; nothing else records whether the panel is open.
        contentPanel.isVisible = !contentPanel.isVisible
        toggleIcon()
    }

    private fun toggleIcon() {
        val layout = collapseTriggerIcon.layout as CardLayout
        layout.show(collapseTriggerIcon, if (contentPanel.isVisible) COLLAPSE else EXPAND)
    }

    companion object {
        /**
         * Each card name is the action the next click performs: COLLAPSE is shown while the
         * content is open, EXPAND while it is hidden.
         */
        const val COLLAPSE = "collapse"
        const val EXPAND = "expand"
    }
}
