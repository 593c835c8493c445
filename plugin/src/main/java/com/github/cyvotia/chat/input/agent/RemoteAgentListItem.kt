/*
 * Lays out one agent as a panel row, with its input form on the left and its description on the
 * right, indented by 8 pixels and drawn in the secondary text colour.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.asInput
import com.github.cyvotia.style.Style
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Represents a remote agent entry showing its input text on the left and its description on the right.
 */
data class RemoteAgentListItem(private val remoteAgent: RemoteAgent) : JPanel(BorderLayout()) {
    /**
     * Keeps one trailing space after the agent's input form, while the label below shows it
     * trimmed.
     */
    val inputText = "${remoteAgent.asInput} "
    private val agentName = JLabel(inputText.trim())

    private val agentDescription = JLabel(remoteAgent.description).apply {
        border = BorderFactory.createEmptyBorder(0, 8, 0, 0)
        foreground = Style.Colors.SECONDARY_TEXT
    }

    init {
        add(agentName, BorderLayout.WEST)
        add(agentDescription, BorderLayout.EAST)
    }
}
