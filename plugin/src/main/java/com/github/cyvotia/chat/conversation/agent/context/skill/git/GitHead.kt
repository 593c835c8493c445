package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.google.gson.annotations.SerializedName

/**
 * The checked-out branch and the remote it tracks.
 */
data class GitHead(
    @SerializedName("name") val name: String,
    @SerializedName("upstream") val remote: GitRemote?,
)
