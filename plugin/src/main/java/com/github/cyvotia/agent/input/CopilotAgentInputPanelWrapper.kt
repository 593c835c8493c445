/*
 * Puts the input text area in a borderless scroll pane that fills the center of a BorderLayout,
 * under a one-pixel rounded border drawn in the input-area background color. Horizontal scrolling
 * is off, so the text area's width is bounded by the viewport, and a vertical bar appears only
 * when the content is taller than the pane.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

/**
 * A simple JPanel to wrap the text area and make it occupy the width of the viewport.
 * This enables vertical growth of the component while keeping a round border.
 */
class CopilotAgentInputPanelWrapper(component: CopilotAgentInputTextArea): JPanel(BorderLayout()) {
    init {
        isOpaque = false // Wrapper is transparent, will be filled by next level
        border = RoundLineBorder(Style.Colors.InputArea.Background, 1, true, 4)

        // Use JScrollPane to handle scrolling for the text area. Disable horizontal scroll bar.
        val pane = JScrollPane(component)
        // Removing the scroll pane's own border leaves only the rounded border visible.
        pane.border = null
        pane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        pane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        // Make the scroll pane transparent
        pane.isOpaque = false
        pane.viewport.isOpaque = false
        // Width 0 lets the pane shrink freely, while a layout that honors minimum sizes keeps it
        // at least 40 pixels tall.
        pane.minimumSize = Dimension(0, 40)
        add(pane, BorderLayout.CENTER)
    }
}
