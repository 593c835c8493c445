package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.util.AcknowledgeToken
import com.intellij.util.messages.Topic

/** Told when the coding agent reports on a turn handed to it; the session that shows the message acknowledges the token. */
interface CodingAgentMessageListener {
    fun onCodingAgentMessage(request: CodingAgentMessageRequest, token: AcknowledgeToken)

    companion object {
        @JvmField
        val TOPIC: Topic<CodingAgentMessageListener> = Topic.create("Copilot coding agent message", CodingAgentMessageListener::class.java)
    }
}
