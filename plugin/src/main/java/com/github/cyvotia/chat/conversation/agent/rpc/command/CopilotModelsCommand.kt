package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/** Asks the agent for the models the user may chat with. */
class CopilotModelsCommand() : JsonRpcCommand<Array<CopilotModel>> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Array<CopilotModel>> = Array<CopilotModel>::class.java

    companion object {
        const val COMMAND_NAME = "copilot/models"
    }
}
