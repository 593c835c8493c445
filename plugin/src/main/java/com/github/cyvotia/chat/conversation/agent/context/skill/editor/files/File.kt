package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.google.gson.annotations.SerializedName

/**
 * Data class representing a file in the editor.
 */
data class File(
    @SerializedName("uri") val uri: String,
    @SerializedName("openedAt") val openedAt: String,
    @SerializedName("activeAt") val activeAt: String,
    @SerializedName("visibleRange") val visibleRange: VisibleRange?
)
