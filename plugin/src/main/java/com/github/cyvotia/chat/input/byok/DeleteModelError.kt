/*
 * Reports a failed model deletion to the user in a modal error dialog tied to the dialog's
 * project.
 */
package com.github.cyvotia.chat.input.byok

import com.intellij.openapi.ui.Messages

/**
 * Shows error dialog when model deletion fails.
 *
 * @property dialog Dialog instance
 * @property ex Exception from failed deletion
 */
internal class DeleteModelError(
    private val dialog: BYOKManageModelsDialog,
    private val ex: Exception
) {
    /**
     * Shows error dialog with exception message.
     */
    operator fun invoke() {
        // The exception's message is inserted as it is, so a null message appears as the text
        // null.
        Messages.showErrorDialog(
            dialog.project,
            "Failed to delete model: ${ex.message}",
            "Deletion Error"
        )
    }
}
