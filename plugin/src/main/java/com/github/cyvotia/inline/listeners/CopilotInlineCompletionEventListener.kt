/*
 * Keeps one listener per editor, cached in the editor's user data, that forwards Copilot
 * completion insert events to any number of registered callbacks. Each callback is registered
 * against a parent disposable and is removed automatically when that parent is disposed.
 */
package com.github.cyvotia.inline.listeners

import com.intellij.codeInsight.inline.completion.InlineCompletionEventType.Insert
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key

/**
 * Listener for handling general inline completion events specific to the Copilot provider.
 *
 * Extends [CopilotInlineCompletionEventAdapter] to perform "is Copilot" checks automatically.
 */
class CopilotInlineCompletionEventListener private constructor(
    private val editor: Editor,
) : CopilotInlineCompletionEventAdapter(editor) {

    private val onInsertListeners = mutableListOf<(Editor, Insert) -> Unit>()

    override fun onInsert(event: Insert) {
        super.onInsert(event)
        // Callbacks run in registration order after the base handling, and each receives this
        // listener's editor.
        onInsertListeners.forEach { it(editor, event) }
    }

    fun register(parent: Disposable, listener: (Editor, Insert) -> Unit) {
        onInsertListeners.add(listener)
        Disposer.register(parent) { onInsertListeners.remove(listener) }
    }

    companion object {
        private val KEY = Key.create<CopilotInlineCompletionEventListener>(
            "com.github.cyvotia.inline.listeners.CopilotInlineCompletionEventListener"
        )

        /**
         * The instance is created on the first request and stored under the key, so later calls
         * for the same editor return that same listener.
         */
        fun getInstance(editor: Editor): CopilotInlineCompletionEventListener =
            editor.getUserData(KEY) ?: CopilotInlineCompletionEventListener(editor).also { editor.putUserData(KEY, it) }
    }
}
