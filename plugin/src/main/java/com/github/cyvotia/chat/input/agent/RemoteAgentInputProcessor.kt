package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent

/**
 * Tells whether the input addresses a remote agent: it starts with "@" and the caret is still in
 * that first word. The text between "@" and the caret is what the agents are filtered by.
 */
object RemoteAgentInputProcessor {
    fun process(text: String, caretPosition: Int): RemoteAgentProcessedInput {
        val caret = caretPosition.coerceIn(0, text.length)
        if (!text.startsWith(RemoteAgent.INPUT_PREFIX) || caret == 0 || text.substring(0, caret).any { it.isWhitespace() }) {
            return RemoteAgentProcessedInput(false, null)
        }
        return RemoteAgentProcessedInput(true, text.substring(1, caret))
    }
}
