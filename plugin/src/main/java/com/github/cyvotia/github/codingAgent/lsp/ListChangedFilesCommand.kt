package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Asks the agent for the files changed by a pull request.
 */
data class ListChangedFilesCommand(
    val number: Int,
    val owner: String,
    val repository: String,
) : JsonRpcCommand<ChangedFilesResponse> {
    override fun getCommandName(): String = "codingAgent/listChangedFiles"

    override fun getResponseType(): Class<ChangedFilesResponse> = ChangedFilesResponse::class.java
}
