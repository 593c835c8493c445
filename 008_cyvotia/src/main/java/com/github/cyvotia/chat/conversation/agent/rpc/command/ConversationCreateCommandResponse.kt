/*
 * Carries the conversationId and turnId that Gson reads from a conversation/create reply.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ConversationCreateCommandResponse(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String
)
