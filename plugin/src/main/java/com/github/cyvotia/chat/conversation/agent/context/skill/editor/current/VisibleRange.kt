package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.google.gson.annotations.SerializedName

/** The part of the current document shown in the editor, from start to end. */
data class VisibleRange(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position,
)
