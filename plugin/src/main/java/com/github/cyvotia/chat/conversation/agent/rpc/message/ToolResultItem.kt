package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * A detail of a tool call's result that the chat can show as an item, e.g. a file the tool read or
 * found, with an optional title and text.
 */
data class ToolResultItem(
    @SerializedName("type") val type: String? = null,
    @SerializedName("uri") val uri: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("text") val text: String? = null,
)
