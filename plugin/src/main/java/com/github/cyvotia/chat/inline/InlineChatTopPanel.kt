/*
 * Lays out the inline chat's top row with GridBagLayout. The input panel in column 0 stretches
 * horizontally to take all spare width. A close button bound to CloseInlineChatAction for the
 * editor sits in column 1, pinned to the top-right without stretching.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.editor.Editor

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

class InlineChatTopPanel(
    chatInputPanel: InlineChatInputPanel,
    editor: Editor
) : JPanel() {

    private val chatInputConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = 0
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.CENTER
        weightx = 1.0
    }

    private val actionButtonConstraints = GridBagConstraints().apply {
        gridx = 1
        gridy = 0
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.NORTHEAST
    }

    init {
        layout = GridBagLayout()
        border = BorderFactory.createEmptyBorder(0, 0, 8, 0)
        add(chatInputPanel, chatInputConstraints)

        val closeButton = actionButton(CloseInlineChatAction(editor)).apply {
            // Top padding of 10 and left padding of 8 keep the button apart from the input.
            border = BorderFactory.createEmptyBorder(10, 8, 0, 0)
        }
        add(closeButton, actionButtonConstraints)

        chatInputPanel.inputComponent.addFocusListener(CopilotInputBorderFocusListener(chatInputPanel))
    }
}
