package com.github.cyvotia.chat.inline

import com.intellij.openapi.editor.Editor

/**
 * Finds the executor (the open inline chat) that the editor's key strokes go to, or null when there is none.
 */
fun interface KeyStrokeExecutorProvider {
    fun keyStrokeExecutor(editor: Editor): KeyStrokeExecutor?
}
