package com.github.cyvotia.chat.inline

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

/**
 * A fun interface, so callers can pass a lambda. editor and caret may be null (an action checked without a caret).
 */
fun interface ConditionalEditorActionPredicate {
    fun shouldApply(editor: Editor?, caret: Caret?, context: DataContext): Boolean
}
