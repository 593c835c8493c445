/*
 * In CopilotAgentConversationService, onBegin receives the disposable of the progress
 * subscription. Each end event leads to either onError or onComplete, and a failed send reports
 * onError alone.
 */
package com.github.cyvotia.edit.conversation

import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.intellij.openapi.Disposable

/** Receives the progress of one edits-conversation turn. */
interface ConversationProgressHandler {
    fun onError(error: ConversationError)
    fun onProgress(progress: ConversationProgressValue)
    fun onComplete(progress: ConversationProgressValue)
    fun onBegin(disposable: Disposable)
}
