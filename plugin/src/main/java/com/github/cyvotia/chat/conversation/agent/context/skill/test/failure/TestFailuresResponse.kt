/*
 * Carries test failures as a conversation context response, which Gson writes under the JSON key
 * failures.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class TestFailuresResponse(
    @SerializedName("failures")
    val failures: List<TestFailure>,
) : ConversationContextResponse
