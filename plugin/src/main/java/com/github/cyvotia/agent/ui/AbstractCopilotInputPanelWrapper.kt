package com.github.cyvotia.agent.ui

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

/**
 * Wraps an input field in a borderless, transparent [scrollPane] that scrolls only vertically, under a one-pixel
 * rounded border in the input-area colour; subclasses add the scroll pane and lay it out.
 */
abstract class AbstractCopilotInputPanelWrapper(inputField: JComponent) : JPanel() {
    protected val scrollPane = JScrollPane(inputField).apply {
        border = null
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        isOpaque = false
        viewport.isOpaque = false
        minimumSize = Dimension(0, 40)
    }

    init {
        isOpaque = false
        border = RoundLineBorder(Style.Colors.InputArea.Background, 1, true, 4)
    }
}
