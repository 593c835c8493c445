/*
 * A conversation with the agent, shared by the sessions of one kind. onReply suspends while the
 * request is sent and reports the turn's events through the handler; cancelReplies stops what is
 * still running for a session, destroyConversation ends its conversation on the agent.
 */
package com.github.cyvotia.agent.conversation

interface ConversationService<TSession, TMessage, TConversationProgressEvent> {
    suspend fun onReply(session: TSession, message: TMessage, handler: ConversationProgressHandler<TConversationProgressEvent>)

    fun cancelReplies(session: TSession)

    /** Deletes the message's turn from the conversation. */
    fun deleteTurn(session: TSession, message: TMessage)

    fun destroyConversation(session: TSession)
}
