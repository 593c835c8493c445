/*
 * Holds the skills list sent with a create request; empty by default.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.google.gson.annotations.SerializedName

data class Capabilities(
    @SerializedName("skills")
    val skills: List<String> = emptyList()
)
