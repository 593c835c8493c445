package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.github.codingAgent.GitHubPullRequest

/**
 * The coding agent's jobs (pull requests) found for the workspace folder.
 */
data class CodingAgentJobsResponse(
    val pullRequests: List<GitHubPullRequest> = emptyList(),
)
