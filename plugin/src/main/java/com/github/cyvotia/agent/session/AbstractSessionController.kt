/*
 * Base of the controllers that join one session to its conversation service and its component.
 * Disposing a controller cancels the replies still running for its session.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.conversation.ConversationService
import com.intellij.openapi.Disposable
import javax.swing.JComponent

abstract class AbstractSessionController<TSession : Session, TMessage, TConversationProgressEvent>(
    val session: TSession
) : Disposable {
    abstract fun getConversationService(): ConversationService<TSession, TMessage, TConversationProgressEvent>

    abstract fun getComponent(): JComponent

    override fun dispose() {
        getConversationService().cancelReplies(session)
    }
}
