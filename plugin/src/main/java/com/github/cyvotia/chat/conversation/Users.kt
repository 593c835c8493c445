package com.github.cyvotia.chat.conversation

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.user.GitHubUser

object Users {
    /**
     * Each access builds a new GitHubUser, so instances are never shared.
     */
    val copilotUser: GitHubUser
        get() = GitHubUser("GitHub Copilot", CopilotIcons.CopilotUserBadge)
}
