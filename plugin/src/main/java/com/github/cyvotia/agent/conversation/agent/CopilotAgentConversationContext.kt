package com.github.cyvotia.agent.conversation.agent

import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgress
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken

/**
 * The conversation of an agent session. Each turn gets a new work-done token; the agent's progress
 * messages for the turn carry it. The end of a sub-agent's turn (with a parent turn) is not the
 * end of the session's turn.
 */
class CopilotAgentConversationContext(val session: CopilotAgentSession) : ConversationContext<ConversationProgress> {
    var workDoneToken: String = workDoneToken()
        private set

    override val isConversationInitialized: Boolean
        get() = session.isInitialized()

    override fun refreshForNewTurn() {
        workDoneToken = workDoneToken()
    }

    override fun isRpcProgressAcceptable(rpcProgress: ConversationProgress): Boolean = rpcProgress.token == workDoneToken

    override fun isLastProgress(rpcProgress: ConversationProgress): Boolean =
        rpcProgress.isEnd() && rpcProgress.value.parentTurnId == null

    override fun dispose() {}
}
