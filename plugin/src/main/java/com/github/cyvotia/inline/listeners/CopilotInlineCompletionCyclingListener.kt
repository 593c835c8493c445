/*
 * Ties the shared per-editor Copilot completion state to hide events: when a Copilot suggestion is
 * hidden, the editor's stored state is removed, except while cycling between variants is in
 * progress.
 */
package com.github.cyvotia.inline.listeners

import com.github.cyvotia.inline.CopilotInlineCompletionState
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.openapi.editor.Editor

/**
 * Listener for handling Copilot inline completion cycling logic.
 * Clears the completion state on hide unless the hide is caused by cycling.
 */
class CopilotInlineCompletionCyclingListener(
    private val editor: Editor
) : CopilotInlineCompletionEventAdapter(editor) {

    override fun onHide(event: InlineCompletionEventType.Hide) {
        if (!CopilotInlineCompletionState.isProcessingCycling(editor)) {
            CopilotInlineCompletionState.remove(editor)
        }
        super.onHide(event)
    }
}
