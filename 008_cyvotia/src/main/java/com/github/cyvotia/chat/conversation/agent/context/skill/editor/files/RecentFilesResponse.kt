/*
 * Wraps a list of files as a conversation context response; Gson names the field files.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class RecentFilesResponse(
    @SerializedName("files") val files: List<File>
) : ConversationContextResponse
