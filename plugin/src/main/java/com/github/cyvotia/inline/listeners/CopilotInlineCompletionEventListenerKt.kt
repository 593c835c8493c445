/*
 * Acts as the entry point for insert notifications. It looks up or creates the editor's shared
 * Copilot event listener and attaches the callback, which stays registered until the parent
 * disposable is disposed.
 */
@file:JvmName("CopilotInlineCompletionEventListenerKt")

package com.github.cyvotia.inline.listeners

import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor

/**
 * Subscribes a listener to be notified when a Copilot inline completion is inserted.
 */
fun subscribeToCopilotInlineCompletionInsertion(
    editor: Editor,
    parent: Disposable,
    listener: (Editor, InlineCompletionEventType.Insert) -> Unit
) {
    CopilotInlineCompletionEventListener.getInstance(editor).register(parent, listener)
}
