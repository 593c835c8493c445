/*
 * Error details for a conversation; both flags are nullable, so an absent flag reads as null, not
 * false.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class ConversationError(
    @SerializedName("message")
    val message: String,
    @SerializedName("responseIsIncomplete")
    val responseIsIncomplete: Boolean?,
    @SerializedName("responseIsFiltered")
    val responseIsFiltered: Boolean?
)
