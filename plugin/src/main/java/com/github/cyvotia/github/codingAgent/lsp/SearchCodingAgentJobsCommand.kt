package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Asks the agent for the coding agent's jobs in the repositories of a workspace folder.
 */
data class SearchCodingAgentJobsCommand(
    val workspaceFolder: String?,
) : JsonRpcCommand<CodingAgentJobsResponse> {
    override fun getCommandName(): String = "codingAgent/searchJobs"

    override fun getResponseType(): Class<CodingAgentJobsResponse> = CodingAgentJobsResponse::class.java
}
