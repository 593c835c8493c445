/*
 * Fetches next edit suggestions for an editor and hands the first result to a controller stored on
 * that editor. Each fetch runs on an IO coroutine. It builds a request inside a read action, asks
 * NextEditSuggestionsService for suggestions, and then switches to the main thread to show one.
 * Each editor keeps at most one tracked fetch, and starting a new one cancels the old. Controllers
 * are created on first use, stored in editor user data, and disposed with the editor, which also
 * cancels that editor's pending fetch.
 */
package com.github.cyvotia.nes.controller

import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.nes.service.NextEditSuggestionsService
import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.request.EditorRequest
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.util.Key
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Service for managing Next Edit Suggestions lifecycle
@Service(Service.Level.APP)
class NextEditSuggestionsManager {

    companion object {
        /**
         * Editor user-data key holding that editor's controller; getController and isPopupVisible
         * read it.
         */
        private val KEY = Key.create<NextEditSuggestionsController>("copilot.nes.controller")

        fun getInstance(): NextEditSuggestionsManager {
            return ApplicationManager.getApplication().getService(NextEditSuggestionsManager::class.java)
        }
    }

    /**
     * With SupervisorJob, one failing fetch does not cancel the scope or fetches for other
     * editors.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Maps each editor to its latest fetch job; entries leave on completion, on a newer fetch, or
     * on editor disposal.
     */
    private val activeFetchJobs = ConcurrentHashMap<Editor, Job>()

    // Fetch and show next edit suggestions for the given editor
    fun fetchAndShowNextEditSuggestions(editor: Editor, offset: Int) {
        if (!CopilotApplicationSettings.isNextEditSuggestionsEnabled()) {
            thisLogger().debug("Next Edit Suggestions is disabled in settings")
            return
        }

        // Cancelling the earlier fetch keeps a stale result for an older offset from being shown
        // after a newer request.
        activeFetchJobs.remove(editor)?.cancel()

        val job = coroutineScope.launch(Dispatchers.IO) {
            try {
                // Building the request reads editor state off the main thread, so it needs a read
                // action; a null request ends the coroutine quietly.
                val request = readAction {
                    createRequest(editor, offset)
                } ?: run {
                    thisLogger().debug("Failed to create editor request")
                    return@launch
                }

                val service = NextEditSuggestionsService.getInstance()
                val response = service.fetchNextEditSuggestions(editor, request)

                withContext(Dispatchers.Main) {
                    // Only the first completion is shown; a null response or an empty list just
                    // logs.
                    val nextEdit = response?.completions?.firstOrNull()

                    if (nextEdit != null) {
                        showSuggestion(editor, nextEdit)
                    } else {
                        thisLogger().debug("No next edit suggestions available")
                    }
                }

            } catch (e: CancellationException) {
                thisLogger().debug("NES fetch cancelled for editor")
                // Rethrown so coroutine cancellation propagates; any other exception is logged and
                // swallowed.
                throw e
            } catch (e: Exception) {
                thisLogger().warn("Failed to fetch and show next edit suggestions", e)
            }
        }

        activeFetchJobs[editor] = job
        // The two-argument remove drops the entry only while it still maps to this job, so a newer
        // fetch stays tracked; if the job already finished, the handler runs at once.
        job.invokeOnCompletion {
            // Remove job from active fetches when done
            activeFetchJobs.remove(editor, job)
        }
    }

    // Show a suggestion in the editor
    private fun showSuggestion(editor: Editor, nextEdit: NextEditSuggestionsResult.NextEditSuggestions) {
        val controller = getOrCreateController(editor)
        controller.showSuggestion(nextEdit)
    }

    // Get or create a controller for the editor
    private fun getOrCreateController(editor: Editor): NextEditSuggestionsController {
        editor.getUserData(KEY)?.let { existing ->
            return existing
        }

        val controller = NextEditSuggestionsController(editor)
        editor.putUserData(KEY, controller)

        // Registered once per controller, since later calls return the stored one early.
        EditorUtil.disposeWithEditor(editor) {
            thisLogger().debug("Disposing NextEditSuggestionsController for editor")
            // Cancel any active fetch job for this editor
            activeFetchJobs.remove(editor)?.cancel()
            controller.dispose()
            editor.putUserData(KEY, null)
        }

        return controller
    }

    // Check if NES popup is visible
    fun isPopupVisible(editor: Editor): Boolean {
        // False when no controller was ever created for this editor.
        return editor.getUserData(KEY)?.isVisible() ?: false
    }

    // Get controller for the editor if it exists
    fun getController(editor: Editor): NextEditSuggestionsController? {
        return editor.getUserData(KEY)
    }

    // Create an EditorRequest from the current editor state
    private fun createRequest(editor: Editor, offset: Int): EditorRequest? {
        return try {
            val service = CopilotCompletionService.getInstance()
            // Any failure becomes null, which the fetch treats as nothing to show.
            service.createRequest(editor, offset, CompletionType.GhostText)
        } catch (e: Exception) {
            thisLogger().warn("Failed to create editor request", e)
            null
        }
    }
}
