/*
 * Application service that keeps the save-veto flag on an editor's document for the span of a
 * Copilot inline completion insertion. The insertion event sets the flag and the after-insertion
 * event clears it. Both subscriptions hang on one per-editor disposable, which uninstall disposes.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.inline.listeners.subscribeToCopilotInlineCompletionInsertion
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key

@Service
internal class CopilotInlineCompletionSaveVetoerInstaller : Disposable.Default {
    companion object {
        private val KEY_VETOER_DISPOSABLE: Key<Disposable> =
            Key.create("copilot.inline.docSaveVetoerDisposable")
    }

    fun install(editor: Editor) {
        // Parenting this disposable to the service also ends the subscriptions when the service
        // itself is disposed.
        val disposable = Disposer.newDisposable(this)
        editor.putUserData(KEY_VETOER_DISPOSABLE, disposable)

        subscribeToCopilotInlineCompletionInsertion(editor, parent = disposable) { _, _ ->
            editor.document.putUserData(KEY, true)
        }

        subscribeToCopilotInlineCompletionAfterInsertion(parent = disposable) {
            editor.document.putUserData(KEY, null)
        }
    }

    fun uninstall(editor: Editor) {
        editor.getUserData(KEY_VETOER_DISPOSABLE)?.let {
            Disposer.dispose(it)
            editor.putUserData(KEY_VETOER_DISPOSABLE, null)
        }
    }
}
