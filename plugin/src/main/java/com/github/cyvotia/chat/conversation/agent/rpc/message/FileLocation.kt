/*
 * Pairs a document uri string with a Range, pointing to a span inside one file.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.conversation.agent.rpc.Range
import com.google.gson.annotations.SerializedName

data class FileLocation(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("range")
    val range: Range,
)
