/*
 * The decoded reply to a conversation turn request, carrying the conversation id and the turn id.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.google.gson.annotations.SerializedName

data class ConversationTurnCommandResponse(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
)
