/*
 * One conversation turn as Gson sees it: a request of any type, plus a response and agent slug
 * that default to null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Turn(
    @SerializedName("request")
    val request: Any,
    @SerializedName("response")
    val response: String? = null,
    @SerializedName("agentSlug")
    val agentSlug: String? = null
)
