package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * The git-metadata skill's answer: the repository of the project folder, its checked-out branch and remotes.
 */
data class GitMetadata(
    @SerializedName("repoUri") val repoUri: String,
    @SerializedName("head") val head: GitHead?,
    @SerializedName("remotes") val remotes: List<GitRemote>?,
) : ConversationContextResponse
