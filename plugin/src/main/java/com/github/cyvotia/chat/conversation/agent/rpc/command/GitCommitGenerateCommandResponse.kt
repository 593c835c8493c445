package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The commit message the agent wrote for the staged changes. */
data class GitCommitGenerateCommandResponse(
    @SerializedName("commitMessage") val commitMessage: String,
)
