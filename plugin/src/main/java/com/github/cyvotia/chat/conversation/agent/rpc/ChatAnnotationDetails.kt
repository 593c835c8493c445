package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Represents details about a chat annotation
 */
data class ChatAnnotationDetails(
    @SerializedName("type")
    val type: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("ui_type")
    val uiType: String,
    @SerializedName("ui_description")
    val uiDescription: String
)
