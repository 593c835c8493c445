/*
 * Runs every queued provider-manager command one after another, suspending on each.
 */
package com.github.cyvotia.chat.input.byok

/**
 * Executes all queued provider manager commands sequentially.
 *
 * @property dialog Dialog instance
 */
internal class SavePendingCommands(private val dialog: BYOKManageModelsDialog) {

    /**
     * Executes all pending commands in order.
     */
    suspend operator fun invoke() {
        // Commands run in the map's iteration order, and a command that throws stops the ones
        // after it.
        dialog.pendingCommands.values.forEach { command ->
            command()
        }
    }
}
