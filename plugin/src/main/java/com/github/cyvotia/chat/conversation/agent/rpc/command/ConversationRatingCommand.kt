/*
 * Builds the JSON-RPC request that sends a rating for one conversation turn; the reply is read as
 * a String.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationRatingCommand(
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("rating")
    val rating: Int,
    @SerializedName("doc")
    val doc: Document? = null,
    @SerializedName("conversationId")
    val conversationId: String? = null,
) : JsonRpcCommand<String> {
    /**
     * Lets callers pass a non-null conversationId first, then maps the arguments onto the order of
     * the primary constructor.
     */
    constructor(conversationId: String, turnId: String, rating: Int, document: Document?) :
        this(turnId, rating, document, conversationId)

    companion object {
        const val COMMAND_NAME = "conversation/rating"

        // Takes the rating from message.rating.value. Because it calls the primary constructor,
        // conversationId stays null. Throws IllegalArgumentException when the message has no
        // turnId.
        fun forMessage(message: ChatMessage, doc: Document? = null): ConversationRatingCommand {
            return message.turnId?.let {
                ConversationRatingCommand(it, message.rating.value, doc)
            } ?: throw IllegalArgumentException("Cannot rate a message without a turnId")
        }
    }

    override fun getCommandName(): String =
        COMMAND_NAME

    override fun getResponseType(): Class<String> =
        String::class.java
}
