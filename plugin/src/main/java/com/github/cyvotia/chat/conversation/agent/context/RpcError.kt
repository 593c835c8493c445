/*
 * Holds an error reply's code, message and optional data under its JSON field names.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.google.gson.annotations.SerializedName

data class RpcError(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: Any? = null
)
