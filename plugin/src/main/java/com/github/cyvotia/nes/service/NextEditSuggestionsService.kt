/*
 * Asks the completion service for next-edit suggestions and suspends until its promise settles,
 * tying the promise to the calling coroutine's cancellation.
 */
package com.github.cyvotia.nes.service

import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.request.EditorRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CancellationException
import org.jetbrains.concurrency.await

/** Fetches next-edit suggestions for an editor position from the agent. */
@Service(Service.Level.APP)
class NextEditSuggestionsService {
    /** The agent's suggestions for [request]; null when the editor is gone. */
    suspend fun fetchNextEditSuggestions(editor: Editor, request: EditorRequest): NextEditSuggestionsResult? {
        if (editor.isDisposed) return null
        val promise = CopilotCompletionService.getInstance().fetchNextEditSuggestions(request)
        try {
            // Other failures of the promise reach the caller unchanged.
            return promise.await()
        } catch (e: CancellationException) {
            // When the coroutine is cancelled, the pending request is cancelled too. The exception
            // is rethrown so cancellation keeps propagating.
            promise.cancel()
            throw e
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): NextEditSuggestionsService =
            ApplicationManager.getApplication().getService(NextEditSuggestionsService::class.java)
    }
}
