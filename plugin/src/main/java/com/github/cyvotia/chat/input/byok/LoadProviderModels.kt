/*
 * When a list of models arrives, switches to the dialog's UI context and runs the same refresh as
 * RefreshProviderModels.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import kotlinx.coroutines.withContext

/**
 * Refreshes provider counts and current provider models in the dialog's UI context
 * when a new list of models arrives.
 */
internal class LoadProviderModels(private val dialog: BYOKManageModelsDialog) {

    /**
     * @param models List of models
     */
    suspend operator fun invoke(models: List<BYOKModel>) = withContext(dialog.uiContext) {
        // The refresh runs inside the UI context, so provider counts and model tables change only
        // there.
        RefreshProviderModels(dialog)()
    }
}
