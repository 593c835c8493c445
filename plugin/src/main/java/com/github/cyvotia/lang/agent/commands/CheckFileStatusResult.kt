package com.github.cyvotia.lang.agent.commands

import com.google.gson.annotations.SerializedName

/** Whether the agent may read a file: status "included" or "blocked", and why it is blocked. */
data class CheckFileStatusResult(
    @SerializedName("status") val status: String,
    @SerializedName("reason") val reason: String? = null,
)
