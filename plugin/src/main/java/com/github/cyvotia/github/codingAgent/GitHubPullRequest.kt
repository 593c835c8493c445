package com.github.cyvotia.github.codingAgent

/**
 * A pull request the coding agent works on: a job of the jobs tool window. A status the plugin does not
 * know is null.
 */
data class GitHubPullRequest(
    val id: String,
    val number: Int,
    val title: String,
    val htmlUrl: String,
    val draft: Boolean = false,
    val repository: Repository,
    val copilotWorkStatus: CopilotWorkingStatus? = null,
) {
    data class Repository(val owner: Owner, val name: String)

    data class Owner(val login: String)
}
