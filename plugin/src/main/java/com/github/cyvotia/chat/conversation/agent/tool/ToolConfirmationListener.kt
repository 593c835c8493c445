package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.util.AcknowledgeToken
import com.intellij.util.messages.Topic

/** Told when a tool call waits for the user's confirmation; whoever shows it acknowledges the token. */
interface ToolConfirmationListener {
    fun onToolConfirmationRequest(request: ToolConfirmationRequest, token: AcknowledgeToken)

    companion object {
        @JvmField
        val TOPIC: Topic<ToolConfirmationListener> =
            Topic.create("Copilot tool confirmation", ToolConfirmationListener::class.java)
    }
}
