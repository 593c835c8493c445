package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.google.gson.annotations.SerializedName

/**
 * A git remote by name, with its URL.
 */
data class GitRemote(
    @SerializedName("name") val name: String,
    @SerializedName("url") val url: String,
)
