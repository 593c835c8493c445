// Stand-in for the IntelliJ Platform's InlineCompletionProvider: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.openapi.extensions.ExtensionPointName

/** Suggests inline completions; registered in plugin.xml as `<inline.completion.provider implementation="..."/>`. */
interface InlineCompletionProvider {
    val id: InlineCompletionProviderID

    /** Called on a background coroutine; cancelled when the user goes on typing. */
    suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion

    /** Called on the EDT for each event; the first enabled provider gets the request. */
    fun isEnabled(event: InlineCompletionEvent): Boolean

    /** Whether [event] starts a new session even when a suggestion is shown (else the shown one is updated). */
    fun restartOn(event: InlineCompletionEvent): Boolean = false

    val insertHandler: InlineCompletionInsertHandler get() = DefaultInlineCompletionInsertHandler.INSTANCE

    val suggestionUpdateManager: InlineCompletionSuggestionUpdateManager get() = InlineCompletionSuggestionUpdateManager.Default.INSTANCE

    val providerPresentation: InlineCompletionProviderPresentation get() = InlineCompletionProviderPresentation.dummy(this)

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<InlineCompletionProvider> = ExtensionPointName.create("com.intellij.inline.completion.provider")

        @JvmStatic
        fun extensions(): List<InlineCompletionProvider> = try { EP_NAME.extensionList } catch (e: Throwable) { emptyList() }
    }
}
