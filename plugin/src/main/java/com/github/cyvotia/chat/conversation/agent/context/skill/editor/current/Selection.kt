package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.google.gson.annotations.SerializedName

/** The selected text of the current editor, from start to end. */
data class Selection(
    @SerializedName("start") val start: Position,
    @SerializedName("end") val end: Position,
)
