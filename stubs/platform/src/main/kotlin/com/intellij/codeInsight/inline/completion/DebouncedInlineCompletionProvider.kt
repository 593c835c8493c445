// Stand-in for the IntelliJ Platform's DebouncedInlineCompletionProvider: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Waits [getDebounceDelay] before asking [getSuggestionDebounced]; the next keystroke cancels the wait (the handler
 * cancels the running request), so only the last of a quick burst of typing asks.
 */
abstract class DebouncedInlineCompletionProvider : InlineCompletionProvider {
    open suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration = 300.milliseconds

    abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion

    override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
        val wait = getDebounceDelay(request)
        if (wait.isPositive()) delay(wait)
        return getSuggestionDebounced(request)
    }

    override fun restartOn(event: InlineCompletionEvent): Boolean = false
}
