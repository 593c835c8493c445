package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.util.AcknowledgeToken
import com.intellij.util.messages.Topic

/** Told when an MCP server asks the user for values during a turn; whoever shows the form acknowledges the token. */
interface ElicitationListener {
    fun onElicitationRequest(request: MCPElicitationRequest, token: AcknowledgeToken)

    companion object {
        @JvmField
        val TOPIC: Topic<ElicitationListener> = Topic.create("Copilot MCP elicitation", ElicitationListener::class.java)
    }
}
