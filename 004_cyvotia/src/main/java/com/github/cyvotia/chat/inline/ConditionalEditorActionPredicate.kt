package com.github.cyvotia.chat.inline

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

/**
 * A fun interface, so callers can pass a lambda. dataContext may be null.
 */
fun interface ConditionalEditorActionPredicate {
    fun evaluate(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean
}
