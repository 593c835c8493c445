package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.github.codingAgent.GitHubChangedFile

/**
 * The files changed by one pull request.
 */
data class ChangedFilesResponse(
    val files: List<GitHubChangedFile> = emptyList(),
)
