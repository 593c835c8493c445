/*
 * Reports a failed model save in a modal error dialog attached to the dialog's project.
 */
package com.github.cyvotia.chat.input.byok

import com.intellij.openapi.ui.Messages

/**
 * Shows error dialog when model save fails.
 *
 * @property dialog Dialog instance
 * @property ex Exception from failed save
 */
internal class SaveModelsError(
    private val dialog: BYOKManageModelsDialog,
    private val ex: Exception
) {
    /**
     * Shows error dialog with exception message.
     */
    operator fun invoke() {
        // Shows the exception's message, and if that message is null the text reads null.
        Messages.showErrorDialog(
            dialog.project,
            "Failed to save models: ${ex.message}",
            "Save Model Execution Error"
        )
    }
}
