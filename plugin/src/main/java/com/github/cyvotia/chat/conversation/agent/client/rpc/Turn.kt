/*
 * One request and response pair of a conversation, where the response defaults to null.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.google.gson.annotations.SerializedName

data class Turn(
    @SerializedName("request")
    val request: String,
    @SerializedName("response")
    val response: String? = null,
)
