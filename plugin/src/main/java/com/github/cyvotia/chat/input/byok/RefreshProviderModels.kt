/*
 * Re-syncs the dialog after model data changes by recomputing provider counts first, then
 * reloading the selected provider's models.
 */
package com.github.cyvotia.chat.input.byok

/**
 * Refreshes provider model counts and the models of the currently selected provider.
 *
 * @property dialog Dialog instance
 */
internal class RefreshProviderModels(private val dialog: BYOKManageModelsDialog) {

    /**
     * Recalculates model counts and reloads the current provider's models, if a provider is selected.
     */
    operator fun invoke() {
        dialog.providerTableModel.refreshCounts()
        // This step is skipped when no provider is selected.
        dialog.currentProvider?.let { dialog.refreshModelsForProvider(it) }
    }
}
