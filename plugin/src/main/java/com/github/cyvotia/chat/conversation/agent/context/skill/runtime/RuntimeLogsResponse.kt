/*
 * Wraps run console text as a context response. The Gson serializer writes only the output as a
 * bare string, so "abc" becomes "abc" and not an object.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

data class RuntimeLogsResponse(
    val output: String = "",
) : ConversationContextResponse {
    companion object {
        @JvmField
        val typeAdapter = JsonSerializer<RuntimeLogsResponse> { src, _, _ -> JsonPrimitive(src.output) }
    }
}
