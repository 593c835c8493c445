/*
 * Asks the agent for its diagnostics report (versions, settings, network checks) as plain text.
 */
package com.github.cyvotia.debug

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class DiagnosticsCommand : JsonRpcCommand<DiagnosticsCommandResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<DiagnosticsCommandResponse> = DiagnosticsCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/diagnostics"
    }
}
