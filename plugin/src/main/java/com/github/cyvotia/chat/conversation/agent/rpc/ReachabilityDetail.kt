/*
 * Holds one reachability check result, which Gson fills from the JSON keys label, url, message and
 * status.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ReachabilityDetail(
    @field:SerializedName("label")
    val label: String,
    @field:SerializedName("url")
    val url: String,
    @field:SerializedName("message")
    val message: String,
    @field:SerializedName("status")
    val status: String,
)
