package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Asks the agent to cancel the coding agent's job on a pull request.
 */
data class CancelCodingAgentJobCommand(
    val id: String,
    val owner: String,
    val repository: String,
) : JsonRpcCommand<Any> {
    override fun getCommandName(): String = "codingAgent/cancelJob"

    override fun getResponseType(): Class<Any> = Any::class.java
}
