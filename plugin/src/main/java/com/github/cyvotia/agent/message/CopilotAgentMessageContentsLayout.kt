package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph

/**
 * Agent mode: contents stand in the order the rounds arrive, the loading indicator below them.
 */
object CopilotAgentMessageContentsLayout : MessageContentsLayout {
    override fun add(to: Graph<MessageContent>, id: String, newContent: MessageContent) {
        when (newContent.reveal()) {
            is MessageContent.LoadingIndicator -> to.addLast(id, newContent)
            else -> to.add(id, newContent)
        }
    }
}
