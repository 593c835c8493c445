package com.github.cyvotia.agent.conversation.agent

import com.intellij.openapi.Disposable

/**
 * What a conversation service keeps about one session's conversation between its turns: whether
 * the agent knows the conversation yet, and which progress messages belong to the turn under way.
 */
interface ConversationContext<TRpcProgress> : Disposable {
    val isConversationInitialized: Boolean

    /** Called before each further turn of the conversation. */
    fun refreshForNewTurn()

    fun isRpcProgressAcceptable(rpcProgress: TRpcProgress): Boolean

    /** Whether the message ends the turn, after which no more progress is listened to. */
    fun isLastProgress(rpcProgress: TRpcProgress): Boolean
}
