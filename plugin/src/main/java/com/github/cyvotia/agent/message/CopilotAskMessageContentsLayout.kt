package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph

/**
 * Ask mode: the references an answer used stand above it, the loading indicator below it.
 */
object CopilotAskMessageContentsLayout : MessageContentsLayout {
    override fun add(to: Graph<MessageContent>, id: String, newContent: MessageContent) {
        when (newContent.reveal()) {
            is MessageContent.References, is MessageContent.Steps -> to.addFirst(id, newContent)
            is MessageContent.LoadingIndicator -> to.addLast(id, newContent)
            else -> to.add(id, newContent)
        }
    }
}
