/*
 * Gson-mapped precondition about a token that carries its type and status, plus an optional
 * githubAppId defaulting to null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class TokenPrecondition(
    @SerializedName("type") override val type: String,
    @SerializedName("status") override val status: String,
    @SerializedName("githubAppId") val githubAppId: String? = null,
) : Precondition
