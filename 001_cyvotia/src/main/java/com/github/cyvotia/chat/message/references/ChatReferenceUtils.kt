/*
 * Converts the conversation agent's RPC references into the chat's own reference models, keeping
 * input order. A file reference maps to exactly one entry, carrying its optional range of line and
 * character positions. A web search reference expands into one entry per result URL. Unknown
 * references are dropped.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.github.cyvotia.chat.conversation.agent.rpc.Range
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.UnknownReference
import com.github.cyvotia.chat.conversation.agent.rpc.WebSearchReference
import com.github.cyvotia.chat.conversation.agent.rpc.WebSearchResult

/**
 * Uses a mutable accumulator because each input can yield zero, one or several outputs; for
 * example, [file, search with 3 results, unknown] gives 4 entries.
 */
fun List<Reference>.toChatReferences(): List<ChatReference> {
    val references = mutableListOf<ChatReference>()
    forEach { rpcReference ->
        when (rpcReference) {
            is FileReference -> references.add(rpcReference.toFileChatReference())
            is WebSearchReference -> references.addAll(rpcReference.toWebSearchChatReferences())
            // Unknown references are skipped
            is UnknownReference -> {}
        }
    }
    return references
}

fun FileReference.toFileChatReference(): FileChatReference {
    return FileChatReference(uri, range?.toFileChatReferenceRange())
}

fun Range.toFileChatReferenceRange() = FileChatReferenceRange(start.toFileChatReferencePosition(),
    end.toFileChatReferencePosition())

fun Position.toFileChatReferencePosition() = FileChatReferencePosition(line, character)

fun WebSearchReference.toWebSearchChatReferences(): List<WebSearchChatReference> =
    data.results?.map { it.toWebSearchChatReference() } ?: emptyList()

fun WebSearchResult.toWebSearchChatReference() = WebSearchChatReference(url)
