/*
 * Reports a failed provider deletion in an error dialog owned by the dialog's project.
 */
package com.github.cyvotia.chat.input.byok

import com.intellij.openapi.ui.Messages

/**
 * Shows error dialog when provider deletion fails.
 *
 * @property dialog Dialog instance
 */
internal class DeleteProviderError(private val dialog: BYOKManageModelsDialog) {
    /**
     * Shows error dialog.
     */
    operator fun invoke() {
              // Uses fixed text with no exception detail and asks the user to retry.
              Messages.showErrorDialog(
                  dialog.project,
                  "Failed to delete provider, please try again.",
                  "Deletion Error"
              )
    }
}
