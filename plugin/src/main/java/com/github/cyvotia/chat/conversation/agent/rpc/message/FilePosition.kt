/*
 * Holds one point in a file as a line and a character offset.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class FilePosition(
    @SerializedName("line")
    val line: Int,
    @SerializedName("character")
    val character: Int,
)
