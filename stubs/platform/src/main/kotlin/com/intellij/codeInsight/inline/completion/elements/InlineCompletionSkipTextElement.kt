// Stand-in for the IntelliJ Platform's InlineCompletionSkipTextElement: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.elements

/** Text that already follows the caret in the document: not drawn, and on insertion the caret passes over it. */
open class InlineCompletionSkipTextElement(override val text: String) : InlineCompletionElement {
    override fun withText(text: String): InlineCompletionElement = InlineCompletionSkipTextElement(text)
    override fun toString(): String = "Skip(${text.length})"
}
