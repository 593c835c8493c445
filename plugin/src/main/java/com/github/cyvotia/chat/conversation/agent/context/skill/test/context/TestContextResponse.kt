/*
 * Carries file URIs as conversation context, serialized by Gson under the given JSON keys.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * Only the current file URI is required; the source and test URIs may be null.
 */
data class TestContextResponse(
    @SerializedName("currentFileUri")
    val currentFileUri: String,
    @SerializedName("sourceFileUri")
    val sourceFileUri: String?,
    @SerializedName("testFileUri")
    val testFileUri: String?,
) : ConversationContextResponse
