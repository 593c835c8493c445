/*
 * Holds the conversation, turn and skill ids of a context request. Only skillId picks the skill.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.google.gson.annotations.SerializedName

data class ConversationContextRequest(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("skillId")
    val skillId: String
)
