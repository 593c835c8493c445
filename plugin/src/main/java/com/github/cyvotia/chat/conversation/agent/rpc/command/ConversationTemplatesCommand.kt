/*
 * Sends the parameterless JSON-RPC request "conversation/templates" and decodes its reply as an
 * array of conversation prompt templates.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Gets the conversation prompt templates.
 */
class ConversationTemplatesCommand() : JsonRpcCommand<Array<ConversationPromptTemplate>> {
    override fun getCommandName() = COMMAND_NAME
    /**
     * Because this is an array class, the reply must be a JSON array.
     */
    override fun getResponseType() = Array<ConversationPromptTemplate>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/templates"
    }
}
