/*
 * Sender identity. The default icon is computed from the name for each instance and falls back to
 * a Copilot icon label when forUser returns null.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.formatting.GitHubUserPicture
import javax.swing.JLabel

data class ChatUser(
    val name: String = "GitHub User",
    val icon: JLabel = GitHubUserPicture.forUser(user = name)
        ?: JLabel(CopilotIcons.COPILOT)
)
