package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/** Asks the agent for the chat agents the user can address with @name. */
class ConversationAgentsCommand() : JsonRpcCommand<Array<ConversationAgent>> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<Array<ConversationAgent>> = Array<ConversationAgent>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/agents"
    }
}
