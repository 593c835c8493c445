/*
 * Holds the reply to a create command: conversation and turn ids, plus an agentSlug that may be
 * null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ConversationCreateCommandResponse(
    @SerializedName("conversationId")
    val conversationId: String,

    @SerializedName("turnId")
    val turnId: String,

    @SerializedName("agentSlug")
    val agentSlug: String?
)
