/*
 * Gson-mapped conversation error: a message plus nullable flags marking whether the response was
 * incomplete or filtered.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class ConversationError(
    @SerializedName("message") val message: String,
    @SerializedName("responseIsIncomplete") val responseIsIncomplete: Boolean?,
    @SerializedName("responseIsFiltered") val responseIsFiltered: Boolean?
)
