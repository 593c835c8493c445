/*
 * Adds a reified overload that takes the message class from the type argument, plus a factory
 * returning the default ConversationClient.
 */
package com.github.cyvotia.chat.conversation.agent.client

import com.intellij.openapi.Disposable

inline fun <reified T : Any> CopilotAgentConversationClient.registerProgressListener(
    noinline listener: (reply: T, disposable: Disposable) -> Boolean,
): Disposable {
    return registerProgressListener(listener, T::class.java)
}

fun CopilotAgentConversationClient(): CopilotAgentConversationClient {
    return ConversationClient()
}
