package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** A notice the agent attaches to a reply, e.g. a warning; severity is "info", "warning" or "error". */
data class ChatNotification(
    @SerializedName("severity") val severity: String,
    @SerializedName("message") val message: String,
)
