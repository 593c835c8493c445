/*
 * Builds the conversation/rating request, which sends a turn id and a numeric rating and expects a
 * plain string reply.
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
    val doc: Document? = null
) : JsonRpcCommand<String> {

    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<String> = String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/rating"

        /**
         * A rating needs the message's turnId; if it is null, the elvis branch throws
         * IllegalArgumentException instead of building a request with no turn, and the number sent
         * is message.rating.value.
         */
        fun forMessage(message: ChatMessage, doc: Document? = null) = message.turnId?.let {
            ConversationRatingCommand(it, message.rating.value, doc)
        } ?: throw IllegalArgumentException("Cannot rate a message without a turnId")
    }
}
