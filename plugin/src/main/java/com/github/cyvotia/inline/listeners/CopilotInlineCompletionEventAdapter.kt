/*
 * Filters inline completion events so that subclasses only receive those from a Copilot-provided
 * session in the given editor. Any other event, or an event arriving when the editor has no
 * session, is dropped before dispatch.
 */
package com.github.cyvotia.inline.listeners

import com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.editor.Editor

/**
 * An adapter for [InlineCompletionEventAdapter] that only calls its methods
 * if the current session is a Copilot-provided completion.
 *
 * @param editor The editor instance used to determine if the completion is from this provider.
 */
abstract class CopilotInlineCompletionEventAdapter(
    private val editor: Editor,
) : InlineCompletionEventAdapter {

    override fun on(event: InlineCompletionEventType) {
        // Perform the check to see if we should handle the event.
        val session = InlineCompletionSession.getOrNull(editor) ?: return
        // Only the base dispatch calls the typed handlers, so skipping it silences all of them at
        // once.
        if (session.isCopilot()) {
            super.on(event)
        }
    }
}
