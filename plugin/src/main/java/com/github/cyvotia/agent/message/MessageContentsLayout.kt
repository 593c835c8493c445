package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph
import java.util.UUID

/**
 * Decides where a new content of a message goes in its contents graph.
 */
interface MessageContentsLayout {
    fun add(to: Graph<MessageContent>, newContent: MessageContent) = add(to, UUID.randomUUID().toString(), newContent)

    fun add(to: Graph<MessageContent>, id: String, newContent: MessageContent)
}
