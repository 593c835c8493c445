/*
 * A JSON-RPC request with no parameters; the command name alone picks the agent method that
 * reports the storage folder.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/** Asks the agent where conversations are stored on disk. */
class ConversationPersistenceCommand() : JsonRpcCommand<ConversationPersistenceResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * Gson decodes the reply into a response whose path field holds that folder.
     */
    override fun getResponseType(): Class<ConversationPersistenceResponse> = ConversationPersistenceResponse::class.java

    companion object {
        const val COMMAND_NAME = "conversation/persistence"
    }
}
