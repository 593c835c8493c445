/*
 * Shows, under a chat mode's name, one button per hand-off defined by that mode. Each click
 * switches to the hand-off's target mode, puts its prompt in the input area, may submit it, and
 * hides the panel. showPanel rebuilds the content on every call, and the panel is hidden when the
 * mode has no hand-offs.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.ui.Font
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import java.awt.BorderLayout
import java.awt.FlowLayout

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class ChatSuggestNextPanel(
    private val inputTextArea: CopilotAgentInputTextArea? = null,
    private val project: Project
) : JPanel(BorderLayout()) {

    /**
     * The ChatModeService instance used to manage and interact with different chat modes.
     */
    private val chatModeService: ChatModeService = project.service<ChatModeService>()

    fun showPanel(mode: ChatMode) {
        // A null or empty hand-off list only hides the panel; the old children stay until a later
        // call that has hand-offs runs removeAll.
        if (mode.handOffs == null || mode.handOffs.isEmpty()) {
            isVisible = false
            return
        } else {
            // Clears the previous mode's title and buttons so that repeated calls do not stack
            // rows.
            removeAll()

            val titleLabel = JLabel("PROCEED FROM ${mode.name}")
            titleLabel.border = BorderFactory.createEmptyBorder(10, 10, 0, 0)

            val buttonsPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 5))

            mode.handOffs.forEach { handOff ->
                val button = JButton(handOff.label)
                button.font = Font.medium

                button.addActionListener {
                    // The target is looked up by matching handOff.agent against mode names at
                    // click time, so modes added after the panel was built are found; on duplicate
                    // names the first wins.
                    val selectedMode = chatModeService.chatModes.value.firstOrNull { it.name == handOff.agent }

                    if (selectedMode != null) {
                        // Switching the mode comes before setting the text, and submit runs after
                        // it, so the hand-off prompt is what gets sent; with no input area only
                        // the mode changes.
                        chatModeService.switchToMode(selectedMode)
                        inputTextArea?.text = handOff.prompt
                        inputTextArea?.requestFocus()
                        if (handOff.send) inputTextArea?.submit()

                        hidePanel()
                    } else {
                        // With no matching mode the panel stays visible and only an error is
                        // shown.
                        CopilotNotificationUtils.showError(
                            project = project,
                            message = "Chat mode with id ${handOff.agent} not found"
                        )
                    }
                }
                buttonsPanel.add(button)
            }

            add(titleLabel, BorderLayout.NORTH)
            add(buttonsPanel, BorderLayout.CENTER)

            border = BorderFactory.createEmptyBorder(0, 5, 0, 5)

            isVisible = true
        }
    }

    /**
     * Hides the panel
     */
    fun hidePanel() {
        isVisible = false
    }
}
