package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** The new full text the agent proposes for a document. */
data class UpdatedDocument(
    @SerializedName("uri") val uri: String,
    @SerializedName("text") val text: String,
)
