package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/** One step the agent reports while it works on a turn; status is "running", "completed", "failed" or "cancelled". */
data class Step(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("error") val error: Error? = null,
) {
    /** Why a step failed. */
    data class Error(
        @SerializedName("message") val message: String,
    )

    val isCompleted: Boolean get() = status == "completed"
    val isRunning: Boolean get() = status == "running"
    val isFailed: Boolean get() = status == "failed"
    val isNotCompleted: Boolean get() = !isCompleted
    val isNotFailed: Boolean get() = !isFailed
}
