// Stand-in for the IntelliJ Platform's InlineCompletionGrayTextElement: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils

/** Grey text (the editor's inline-completion attributes). */
open class InlineCompletionGrayTextElement(text: String) :
    InlineCompletionTextElement(text, { editor -> InlineCompletionFontUtils.attributes(editor) }) {
    override fun withText(text: String): InlineCompletionElement = InlineCompletionGrayTextElement(text)
    override fun toString(): String = "GrayText(${text.length})"
}
