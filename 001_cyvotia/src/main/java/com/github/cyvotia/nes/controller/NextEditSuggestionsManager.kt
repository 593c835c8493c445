/*
 * Keeps one suggestion controller per editor in the editor's user data under a private key,
 * creating it on first use and disposing it when the editor goes away. showSuggestion is the only
 * path that creates a controller, while isPopupVisible and getController only read the key and
 * never create one. createRequest builds a ghost-text request through the completion service, and
 * any exception becomes a logged warning and a null result. fetchAndShowNextEditSuggestions checks
 * the settings flag before launching any work.
 */
package com.github.cyvotia.nes.controller

import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.request.EditorRequest
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application service that shows Next Edit Suggestions in editors.
 */
@Service(Service.Level.APP)
class NextEditSuggestionsManager {

    /**
     * Coroutines launched here run on the Main dispatcher unless they name another one, and the
     * SupervisorJob stops one failed child from cancelling the scope or its other children.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Request next edit suggestions and show results.
     */
    fun fetchAndShowNextEditSuggestions(editor: Editor, offset: Int) {
        // Check if NES is enabled in settings
        if (!CopilotApplicationSettings.isNextEditSuggestionsEnabled()) {
            Logger.getInstance(NextEditSuggestionsManager::class.java).debug("Next Edit Suggestions is disabled in settings")
            // When the setting is off, no coroutine is launched.
            return
        }
        
        coroutineScope.launch(Dispatchers.IO) {
        }
    }

    /**
     * Show a single suggestion item.
     */
    internal fun showSuggestion(editor: Editor, suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        val controller = getOrCreateController(editor)
        controller.showSuggestion(suggestion)
    }

    /**
     * The first call for an editor creates the controller and registers its cleanup, and every
     * later call returns the cached instance, so cleanup is registered only once per editor.
     */
    private fun getOrCreateController(editor: Editor): NextEditSuggestionsController {
        editor.getUserData(KEY)?.let { return it }

        val controller = NextEditSuggestionsController(editor)
        editor.putUserData(KEY, controller)
        
        // The cleanup is tied to the editor's lifetime. Clearing the key afterwards makes later
        // lookups return null instead of a disposed controller.
        EditorUtil.disposeWithEditor(editor) {
            Logger.getInstance(NextEditSuggestionsManager::class.java).debug("Disposing NextEditSuggestionsController for editor")
            controller.dispose()
            editor.putUserData(KEY, null)
        }
        return controller
    }

    /**
     * Check if suggestions are visible.
     */
    fun isPopupVisible(editor: Editor): Boolean {
        // This returns false when no controller exists yet, for example before any suggestion has
        // been shown in this editor.
        return editor.getUserData(KEY)?.isVisible() ?: false
    }

    /**
     * Get controller for editor if it exists.
     */
    fun getController(editor: Editor): NextEditSuggestionsController? {
        return editor.getUserData(KEY)
    }
    
    /**
     * Create an EditorRequest for the given editor and offset.
     */
    internal fun createRequest(editor: Editor, offset: Int): EditorRequest? = try {
        // The try block also covers the service lookup, so a failure to get the service yields
        // null as well.
        val completionService = CopilotCompletionService.getInstance()
        completionService.createRequest(
            editor, 
            offset, 
            CompletionType.GhostText
        )
    } catch (e: Exception) {
        Logger.getInstance(NextEditSuggestionsManager::class.java)
            .warn("Failed to create editor request", e)
        null
    }
    
    companion object {
        /**
         * This one key is shared by getOrCreateController, isPopupVisible and getController, so
         * all of them see the same per-editor controller.
         */
        private val KEY = Key.create<NextEditSuggestionsController>("copilot.nes.controller")
        
        fun getInstance(): NextEditSuggestionsManager =
            ApplicationManager.getApplication().getService(NextEditSuggestionsManager::class.java)
    }
}
