package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** A folder given to the agent as context. */
data class DirectoryReference(
    @SerializedName("uri") val uri: String,
) : Reference {
    @SerializedName("type")
    override val type: String = "directory"
}
