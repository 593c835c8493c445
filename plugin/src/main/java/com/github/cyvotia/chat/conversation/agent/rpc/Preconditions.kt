package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** What the agent reports about whether chat can be used: the overall status and each precondition. */
data class Preconditions(
    @SerializedName("status") val status: String,
    @SerializedName("results") val results: List<Precondition> = emptyList(),
)
