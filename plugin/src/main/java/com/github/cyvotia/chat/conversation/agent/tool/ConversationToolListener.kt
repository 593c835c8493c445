/*
 * Declares a listener contract: a start call plus access to a tool registry.
 */
package com.github.cyvotia.chat.conversation.agent.tool

interface ConversationToolListener {
    fun start()
    val toolRegistry: ToolRegistry
}
