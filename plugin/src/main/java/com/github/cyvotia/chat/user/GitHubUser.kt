package com.github.cyvotia.chat.user

import com.github.cyvotia.CopilotIcons

import javax.swing.Icon

/**
 * Represents a GitHub user with a name and an optional icon. Without an icon, the user's avatar is looked up by name.
 */
class GitHubUser(
    val name: String = DEFAULT_NAME,
    private val _icon: Icon? = null,
) {
    companion object {
        const val DEFAULT_NAME = "GitHub User"
        val DEFAULT_ICON: Icon = CopilotIcons.CopilotUserBadge
    }

    /**
     * Built anew on every read. Without an explicit icon, this goes through the service cache,
     * which is keyed by name.
     */
    val icon: GitHubUserIcon
        get() = _icon?.let { GitHubUserIcon(it) } ?: GitHubUserIconService.getUserIcon(name)
}
