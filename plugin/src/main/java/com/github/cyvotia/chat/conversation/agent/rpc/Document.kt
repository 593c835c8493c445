package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Represents a document in the workspace.
 */
data class Document(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("position")
    val position: Position? = null,
    @SerializedName("visibleRange")
    val visibleRange: Range? = null,
    @SerializedName("selection")
    val selection: Range? = null,
    @SerializedName("openedAt")
    val openedAt: String? = null,
    @SerializedName("activeAt")
    val activeAt: String? = null,
)
