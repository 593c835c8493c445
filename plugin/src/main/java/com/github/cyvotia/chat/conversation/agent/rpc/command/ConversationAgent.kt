package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** A chat agent the user can address with @slug: its name, description and avatar. */
data class ConversationAgent(
    @SerializedName("slug") val slug: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String = "",
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
)
