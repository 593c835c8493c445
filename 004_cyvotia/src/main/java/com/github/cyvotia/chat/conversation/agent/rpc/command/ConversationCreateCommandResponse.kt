/*
 * Holds the conversation and turn identifiers returned when a conversation is created.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

internal data class ConversationCreateCommandResponse(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String
)
