/*
 * Holds getCopyableText, which scans contents in order and returns the first non-empty Markdown,
 * Error, Filter or Cancelled text after reveal, or null if none qualifies.
 */
@file:JvmName("CopyMessageContentsActionKt")

package com.github.cyvotia.agent.message.actions

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.reveal

fun getCopyableText(contents: Iterable<MessageContent>): String? {
    contents.forEach { content ->
        when (val revealedContent = content.reveal()) {
            is MessageContent.Markdown -> revealedContent.data.text
            is MessageContent.Error -> revealedContent.message
            is MessageContent.Filter -> revealedContent.message
            is MessageContent.Cancelled -> revealedContent.message
            else -> null
        }.takeIf { !it.isNullOrEmpty() }?.let {
            // This non-local return leaves getCopyableText itself, so later contents are never
            // examined.
            return it
        }
    }
    return null
}
