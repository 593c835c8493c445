/*
 * Holds the reply to a conversation/turn request: the conversation's id and the turn's id.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ConversationTurnCommandResponse(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("turnId") val turnId: String,
)
