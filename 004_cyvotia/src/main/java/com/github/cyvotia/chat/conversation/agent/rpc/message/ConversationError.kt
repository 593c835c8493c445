package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Error payload attached to a conversation progress update.
 */
data class ConversationError(
    @SerializedName("message")
    val message: String,
    @SerializedName("responseIsIncomplete")
    val responseIsIncomplete: Boolean?,
    @SerializedName("responseIsFiltered")
    val responseIsFiltered: Boolean?
)
