/*
 * Pairs a request with an optional response that defaults to null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Turn(@SerializedName("request") val request: String, @SerializedName("response") val response: String? = null)
