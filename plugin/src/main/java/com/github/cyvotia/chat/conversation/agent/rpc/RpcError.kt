package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** A JSON-RPC error answered to the agent: a numeric code and a message. */
data class RpcError(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
)
