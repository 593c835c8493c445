/*
 * Gson-mapped data holding a user code and a verification URI, with an optional agentSlug
 * defaulting to null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class Unauthorized(
    @SerializedName("userCode") val userCode: String,
    @SerializedName("verificationUri") val verificationUri: String,
    @SerializedName("agentSlug") val agentSlug: String? = null,
)
