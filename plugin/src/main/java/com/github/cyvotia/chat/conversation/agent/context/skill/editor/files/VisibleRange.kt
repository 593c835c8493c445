package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.google.gson.annotations.SerializedName

/**
 * The lines of a file shown in its editor, as sent to the agent.
 */
data class VisibleRange(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position,
)
