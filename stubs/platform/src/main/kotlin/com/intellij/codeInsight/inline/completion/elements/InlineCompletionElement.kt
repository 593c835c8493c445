// Stand-in for the IntelliJ Platform's InlineCompletionElement: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.elements

/** One piece of a suggestion: text to show and insert, or text the document has already (skipped over). */
interface InlineCompletionElement {
    val text: String

    /** Host: the same kind of element with other text (used when a partial insertion keeps the rest). */
    fun withText(text: String): InlineCompletionElement = InlineCompletionGrayTextElement(text)
}
