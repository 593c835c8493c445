package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** A file the agent used or is given as context; the range, when present, narrows it to some lines. */
data class FileReference(
    @SerializedName("uri") val uri: String,
    @SerializedName("range") val range: Range? = null,
    @SerializedName("selection") val selection: Range? = null,
) : Reference {
    @SerializedName("type")
    override val type: String = "file"
}
