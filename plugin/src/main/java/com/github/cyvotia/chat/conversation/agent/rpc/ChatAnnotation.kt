package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Represents a chat annotation with all necessary information
 */
data class ChatAnnotation(
    @SerializedName("type")
    val type: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("start_offset")
    var startOffset: Int,
    @SerializedName("stop_offset")
    var stopOffset: Int,
    @SerializedName("details")
    val details: ChatAnnotationDetails? = null
)
