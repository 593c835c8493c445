package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

/**
 * The changes of a workspace's watched files, sent together.
 */
data class WatchedFilesChangeEvent(
    @SerializedName("workspaceUri") val workspaceUri: String,
    @SerializedName("changes") val changes: List<WatchedFileEvent>,
)
