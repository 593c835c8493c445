// Stand-in for the IntelliJ Platform's InlineCompletionInsertHandler: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

/** Called after the handler inserted a whole suggestion. */
interface InlineCompletionInsertHandler {
    fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}
