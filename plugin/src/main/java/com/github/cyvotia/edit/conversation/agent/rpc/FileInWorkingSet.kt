package com.github.cyvotia.edit.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** A file of the edit session's working set as a request sends it: its URI and, when changed, its content. */
data class FileInWorkingSet(
    @SerializedName("uri") val uri: String,
    @SerializedName("content") val content: String? = null,
)
