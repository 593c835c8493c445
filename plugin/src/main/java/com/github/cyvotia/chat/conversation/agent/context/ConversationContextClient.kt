package com.github.cyvotia.chat.conversation.agent.context

/**
 * Receives the agent's "conversation/context" requests and hands each one to the registered listener,
 * whose answer is the [result, error] pair sent back.
 */
interface ConversationContextClient {
    fun registerConversationContextListener(
        listener: (conversationContextRequest: ConversationContextRequest) -> Array<Any?>
    )
}

fun ConversationContextClient(): ConversationContextClient = ContextClient()
