package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * The reasoning text a model reports while it works on a turn; textContent grows as more arrives.
 */
data class Thinking(
    @SerializedName("id") val id: String? = null,
    @SerializedName("textContent") val textContent: String? = null,
)
