package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Represents the capabilities of the agent.
 */
data class Capabilities(
    @SerializedName("skills")
    val skills: List<String> = emptyList(),
)
