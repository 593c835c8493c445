package com.github.cyvotia.chat.conversation

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatUser
import javax.swing.JLabel

object Users {
    /**
     * Each access builds a new ChatUser and JLabel, so instances are never shared.
     */
    val copilotUser: ChatUser
        get() = ChatUser("GitHub Copilot", JLabel(CopilotIcons.COPILOT))
}
