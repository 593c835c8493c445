// Stand-in for the IntelliJ Platform's DefaultInlineCompletionInsertHandler: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

/** Nothing more to do after insertion: the handler already put the caret after the inserted text. */
open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
    override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}

    companion object {
        @JvmField val INSTANCE: DefaultInlineCompletionInsertHandler = DefaultInlineCompletionInsertHandler()
    }
}
