package com.github.cyvotia.edit.conversation.agent

/** The outcome of asking the agent to destroy an edits conversation. */
sealed class DestroyConversationResult {
    object Success : DestroyConversationResult()

    data class Error(val cause: Throwable) : DestroyConversationResult()
}
