package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

/**
 * The agent's request for the files of a workspace folder, which are then watched for changes.
 */
data class GetWatchedFilesRequest(
    @SerializedName("workspaceUri") val workspaceUri: String,
    @SerializedName("excludeGitignoredFiles") val excludeGitignoredFiles: Boolean = false,
    @SerializedName("excludeIDEIgnoredFiles") val excludeIdeIgnoredFiles: Boolean = false,
)
