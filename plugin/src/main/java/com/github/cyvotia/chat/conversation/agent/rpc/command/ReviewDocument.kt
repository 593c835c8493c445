package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a document to be reviewed.
 */
data class ReviewDocument(
    @SerializedName("uri") val uri: String,
    @SerializedName("text") val text: String,
    @SerializedName("languageId") val languageId: String,
    @SerializedName("version") val version: Int
)
