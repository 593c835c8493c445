package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

/**
 * One change of a watched file.
 */
data class WatchedFileEvent(
    @SerializedName("uri") val uri: String,
    @SerializedName("type") val type: WatchedFileChangeType,
)
