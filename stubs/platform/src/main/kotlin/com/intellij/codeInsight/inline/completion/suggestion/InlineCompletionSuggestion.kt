// Stand-in for the IntelliJ Platform's InlineCompletionSuggestion: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.suggestion

/** A provider's answer: its variants (alternatives). */
interface InlineCompletionSuggestion {
    suspend fun getVariants(): List<InlineCompletionVariant>

    object Empty : InlineCompletionSuggestion {
        override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
    }
}
