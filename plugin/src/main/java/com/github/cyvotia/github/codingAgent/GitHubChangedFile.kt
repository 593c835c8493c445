package com.github.cyvotia.github.codingAgent

/**
 * A file changed by a pull request, with its change status (added, modified, removed ...).
 */
data class GitHubChangedFile(
    val filename: String,
    val status: String? = null,
)
