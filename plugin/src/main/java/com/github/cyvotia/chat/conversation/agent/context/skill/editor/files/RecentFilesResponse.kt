package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * The response model for fetching recently opened files.
 *
 * @property files The list of recently opened files.
 */
data class RecentFilesResponse(
    @SerializedName("files") val files: List<File>,
) : ConversationContextResponse
