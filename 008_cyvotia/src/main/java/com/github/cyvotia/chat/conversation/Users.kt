/*
 * Supplies the chat's assistant author, building a fresh JLabel avatar on every call so no Swing
 * component is shared.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.GitHubUser
import javax.swing.JLabel

object Users {
    fun getCopilotUser() = GitHubUser(
        name = "GitHub Copilot",
        avatar = JLabel(CopilotIcons.CopilotUserBadge)
    )
}
