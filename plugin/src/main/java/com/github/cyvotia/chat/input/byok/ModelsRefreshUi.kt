/*
 * Applies freshly fetched models to the dialog by replacing the panel state, giving the table the
 * new list and then redrawing the display.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel

/**
 * Applies fetched models and panel state to the models table.
 * @property dialog Dialog instance
 * @property state Updated panel state
 * @property models List of models to display
 */
internal class ModelsRefreshUi(
    private val dialog: BYOKManageModelsDialog,
    private val state: BYOKManageModelsDialog.ModelPanelState,
    private val models: List<BYOKModel>
) {

    /**
     * Panel state and models are both set before updateModelsDisplay, so the redraw uses the new
     * values.
     */
    operator fun invoke() {
        // Refresh the entire panel state
        dialog.modelPanelState = state
        // Set models and update display
        dialog.modelsTableModel.setModels(models)
        dialog.updateModelsDisplay()
    }
}
