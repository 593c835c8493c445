/*
 * Requests prompt templates with no parameters, and the reply is decoded as an array of
 * ConversationPromptTemplate.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class ConversationTemplatesCommand : JsonRpcCommand<Array<ConversationPromptTemplate>> {
    override fun getCommandName(): String = COMMAND_NAME
    /**
     * An array class is used because a Class object cannot carry a List's element type.
     */
    override fun getResponseType(): Class<Array<ConversationPromptTemplate>> = Array<ConversationPromptTemplate>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/templates"
    }
}
