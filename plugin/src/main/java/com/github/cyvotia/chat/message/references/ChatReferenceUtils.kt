/*
 * Turns the agent's RPC reference objects into the chat layer's reference types, and also builds
 * chat references directly from IDE virtual files. A list is converted entry by entry. File,
 * directory and tool references map one to one, a web search reference expands into one entry per
 * result, and unknown references are dropped. The filter helpers then pick file or directory
 * references out of a mixed list.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.chat.conversation.agent.rpc.DirectoryReference
import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.github.cyvotia.chat.conversation.agent.rpc.Range
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.ToolReference
import com.github.cyvotia.chat.conversation.agent.rpc.UnknownReference
import com.github.cyvotia.chat.conversation.agent.rpc.WebSearchReference
import com.github.cyvotia.chat.conversation.agent.rpc.WebSearchResult
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.vfs.VirtualFile

fun List<Reference>.toChatReferences(): List<ChatReference> = buildList {
    for (rpcReference in this@toChatReferences) {
        // Input order is kept; for example, a file reference, then a web search with three
        // results, then an unknown reference yields four entries.
        when (rpcReference) {
            is FileReference -> add(rpcReference.toFileChatReference())
            is DirectoryReference -> add(rpcReference.toDirectoryChatReference())
            is WebSearchReference -> addAll(rpcReference.toWebSearchChatReferences())
            is ToolReference -> add(rpcReference.toToolChatReference())
            is UnknownReference -> {}
        }
    }
}

/** Uses the reference's range, falling back to its selection. */
fun FileReference.toFileChatReference(): FileChatReference {
    val uri = this.uri
    // If both range and selection are null, the chat reference carries a null range.
    val range = this.range ?: this.selection
    return FileChatReference(uri, range?.toFileChatReferenceRange())
}

fun Range.toFileChatReferenceRange(): FileChatReferenceRange = FileChatReferenceRange(
    start = this.start.toFileChatReferencePosition(),
    end = this.end.toFileChatReferencePosition(),
)

/**
 * Line and character values are copied unchanged, with no shift between zero-based and one-based
 * counting.
 */
fun Position.toFileChatReferencePosition(): FileChatReferencePosition = FileChatReferencePosition(
    line = this.line,
    character = this.character,
)

fun DirectoryReference.toDirectoryChatReference(): DirectoryChatReference = DirectoryChatReference(this.uri)

/**
 * A null results list yields an empty list, so that search adds nothing to the converted
 * references.
 */
fun WebSearchReference.toWebSearchChatReferences(): List<WebSearchChatReference> = this.data.results?.map {
    it.toWebSearchChatReference()
} ?: emptyList()

fun WebSearchResult.toWebSearchChatReference(): WebSearchChatReference = WebSearchChatReference(this.url)

fun ToolReference.toToolChatReference(): McpToolChatReference = McpToolChatReference(this.uri)

/**
 * Keeps only file references in their original order and drops every other kind.
 */
fun List<ChatReference>.toFileChatReferences(): List<FileChatReference> = filterIsInstance<FileChatReference>()

fun List<ChatReference>.toDirectoryChatReferences(): List<DirectoryChatReference> = filterIsInstance<DirectoryChatReference>()

/** The whole file as a reference. */
fun VirtualFile.toFileChatReference(): FileChatReference = FileChatReference(uri)

fun VirtualFile.toDirectoryChatReference(): DirectoryChatReference = DirectoryChatReference(uri)

/** An MCP tool picked as context (a `.tool-type` file named after the tool). */
fun VirtualFile.toMcpToolChatReference(): McpToolChatReference = McpToolChatReference(uri, name = nameWithoutExtension)
