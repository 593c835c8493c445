package com.github.cyvotia.github

import com.github.cyvotia.GitHubAccountCredentials

/**
 * The GitHub accounts configured in the IDE itself (Settings | Version Control | GitHub) that could
 * sign in the plugin. The host keeps no such accounts, so the list is empty and the device flow is used.
 */
class IdeaGitHubAccounts {
    fun getPossibleAccounts(): List<GitHubAccountCredentials> = emptyList()

    fun hasNecessaryAccountSetup(): Boolean = getPossibleAccounts().isNotEmpty()

    fun getUsername(): String? = getPossibleAccounts().firstOrNull()?.name
}
