package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/** Asks the agent how much of the signed-in user's plan quota is left. */
class CheckQuotaCommand : JsonRpcCommand<QuotaResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<QuotaResponse> = QuotaResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/checkQuota"
    }
}
