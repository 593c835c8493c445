/*
 * Defines the callbacks through which a conversation turn reports its start, progress, completion,
 * errors and an optional unauthorized signal. A factory adapts plain lambdas into that interface.
 * The order in which these callbacks fire is set by whoever drives the turn, not here.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.intellij.openapi.Disposable

interface ConversationProgressHandler {
    fun onError(error: ConversationError)
    fun onProgress(progress: ConversationProgressValue)
    fun onComplete(progress: ConversationProgressValue)
    fun onBegin(disposable: Disposable)
    /** A remote agent the turn went to asks the user to authorize it first. */
    fun onUnauthorized(unauthorized: Unauthorized) {}
}

/**
 * onUnauthorized defaults to a no-op, so callers that do not handle agent authorization can pass
 * just the other four lambdas.
 */
fun conversationProgressHandler(
    onError: (ConversationError) -> Unit,
    onProgress: (ConversationProgressValue) -> Unit,
    onComplete: (ConversationProgressValue) -> Unit,
    onBegin: (Disposable) -> Unit,
    onUnauthorized: (Unauthorized) -> Unit = {},
): ConversationProgressHandler {
    // Each override forwards its argument unchanged to the matching lambda captured from the
    // factory's parameters.
    return object : ConversationProgressHandler {
        override fun onError(error: ConversationError) = onError.invoke(error)

        override fun onProgress(progress: ConversationProgressValue) = onProgress.invoke(progress)

        override fun onBegin(disposable: Disposable) = onBegin.invoke(disposable)

        override fun onComplete(progress: ConversationProgressValue) = onComplete.invoke(progress)

        override fun onUnauthorized(unauthorized: Unauthorized) = onUnauthorized.invoke(unauthorized)
    }
}
