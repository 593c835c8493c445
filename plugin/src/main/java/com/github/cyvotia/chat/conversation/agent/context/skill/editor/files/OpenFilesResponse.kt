/*
 * Returns the open files as a conversation context response, serialized by Gson under the key
 * "files".
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class OpenFilesResponse(
    @SerializedName("files")
    val files: List<File>,
) : ConversationContextResponse
