package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

/**
 * The URIs of the watched files.
 */
data class GetWatchedFilesResponse(
    @SerializedName("files") val files: List<String>,
)
