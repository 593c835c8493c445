package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The signed-in user's quota as the agent counts it: chat messages, completions and the day both start over. */
data class QuotaResponse(
    @SerializedName("chat") val chat: Quota?,
    @SerializedName("completions") val completions: Quota?,
    @SerializedName("resetDate") val resetDate: String?,
) {
    /** The plan's allowance of one kind of request and how much of it is left. */
    data class Quota(
        @SerializedName("entitlement") val entitlement: Int,
        @SerializedName("remaining") val remaining: Int,
        @SerializedName("unlimited") val unlimited: Boolean,
    )
}
