/*
 * Carries detected project labels as a conversation context response, serialized by Gson under
 * "labels" and empty by default.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class ProjectLabelsResponse(
    @SerializedName("labels") val labels: List<String> = emptyList()
) : ConversationContextResponse
