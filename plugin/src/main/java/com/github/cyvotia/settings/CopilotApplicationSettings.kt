/*
 * Application-level settings service: keeps the CopilotApplicationState, persisted in the IDE's
 * config folder, and answers the common questions asked of it.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.psi.PsiFile

@Service(Service.Level.APP)
@State(name = "github-copilot", storages = [Storage("github-copilot.xml")])
class CopilotApplicationSettings : PersistentStateComponent<CopilotApplicationState> {
    /**
     * loadState swaps in a new object, so a CopilotApplicationState kept from before a load is no
     * longer the one getState returns for saving.
     */
    private var state = CopilotApplicationState()

    override fun getState(): CopilotApplicationState = state

    override fun loadState(state: CopilotApplicationState) {
        this.state = state
    }

    companion object {
        /**
         * Looks up the application service on each call and returns its current state object.
         * Changes made to that object are what getState hands the platform to save.
         */
        @JvmStatic
        fun settings(): CopilotApplicationState =
            ApplicationManager.getApplication().getService(CopilotApplicationSettings::class.java).state

        /**
         * The file is judged by the language of its PSI file, passed on to the state's isEnabled
         * check.
         */
        @JvmStatic
        fun isCopilotEnabled(file: PsiFile): Boolean = settings().isEnabled(file.language)

        @JvmStatic
        fun isNextEditSuggestionsEnabled(): Boolean = settings().enableNextEditSuggestions
    }
}
