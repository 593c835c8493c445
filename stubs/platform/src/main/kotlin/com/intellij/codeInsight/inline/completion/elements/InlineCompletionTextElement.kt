// Stand-in for the IntelliJ Platform's InlineCompletionTextElement: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes

/** Text shown at the caret with attributes computed per editor, inserted on accept. */
open class InlineCompletionTextElement(
    override val text: String,
    val getAttributes: (Editor) -> TextAttributes,
) : InlineCompletionElement {
    override fun withText(text: String): InlineCompletionElement = InlineCompletionTextElement(text, getAttributes)
    override fun toString(): String = "Text(${text.length})"
}
