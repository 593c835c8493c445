/*
 * Places the edit text area's scroll pane, taken from the abstract base, in a vertical box layout
 * and reports the text area's own minimum size as the wrapper's minimum.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.ui.AbstractCopilotInputPanelWrapper

import java.awt.Dimension

import javax.swing.BoxLayout

internal class CopilotEditInputPanelWrapper(
    private val textArea: CopilotEditInputTextArea
) : AbstractCopilotInputPanelWrapper(inputField = textArea) {

    init {
        add(scrollPane)

        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    override fun getMinimumSize(): Dimension {
        val textAreaMinSize = textArea.minimumSize

        return Dimension(textAreaMinSize.width, textAreaMinSize.height)
    }
}
