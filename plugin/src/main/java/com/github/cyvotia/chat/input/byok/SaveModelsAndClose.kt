/*
 * Wraps the dialog's base OK action so it can run as a separate step after saving.
 */
package com.github.cyvotia.chat.input.byok

/**
 * Completes the OK action once models have been saved.
 *
 * @property superDoOKAction The dialog's base (super) OK action, not its overridden one
 */
internal class SaveModelsAndClose(private val superDoOKAction: () -> Unit) {
    /**
     * Executes the base OK action.
     */
    operator fun invoke() {
        // Nothing is checked here, so the caller decides whether saving succeeded.
        superDoOKAction()
    }
}
