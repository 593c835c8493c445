/*
 * A sealed result with three cases: one updated partial, new partials with an optional last
 * partial, or no change.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.formatting.Markdown

sealed class DiffContentResult {
    data class Update(val markdownPartial: Markdown.MarkdownPartial) : DiffContentResult()
    data class Insert(val newPartials: List<Markdown.MarkdownPartial>, val lastPartial: Markdown.MarkdownPartial? = null) : DiffContentResult()
    object NoUpdate : DiffContentResult()
}
