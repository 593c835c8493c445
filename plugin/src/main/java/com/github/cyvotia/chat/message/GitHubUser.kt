package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.formatting.GitHubUserPicture

import javax.swing.Icon
import javax.swing.JLabel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Represents a GitHub user.
 * @property name Name of the user.
 * @property userIcon [JLabel] representation of the user's avatar.
 */
data class GitHubUser(val name: String = "GitHub User", private var userIcon: JLabel? = null) {
    init {
        // A supplied userIcon skips the avatar fetch entirely.
        if (this.userIcon == null) {
            // The fetch runs in the background, so icon yields DEFAULT_ICON until it finishes.
            // Each icon call builds a new JLabel, so labels taken earlier keep the default.
            GlobalScope.launch {
                this@GitHubUser.userIcon = GitHubUserPicture.forUser(this@GitHubUser.name)
            }
        }
    }

    /**
     * Returns a [JLabel] representation of the user's avatar.  This is either found or a default user icon.
     */
    val icon: JLabel
        get() = JLabel(userIcon?.icon ?: DEFAULT_ICON)

    /**
     * The default icon to use in case we didn't find one.
     */
    companion object {
        val DEFAULT_ICON: Icon = CopilotIcons.CopilotUserBadge
    }
}
