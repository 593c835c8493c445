/*
 * A conversation context response holding one document URI and its problems, serialized by Gson
 * under the fixed keys `uri` and `problems`.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class ProblemsInActiveDocumentResponse(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("problems")
    val problems: List<Problem>
) : ConversationContextResponse
