package com.github.cyvotia.chat.inline

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

/**
 * Interface for a predicate that determines whether a conditional action should be executed for a given editor and data context.
 */
interface ConditionalEditorActionPredicate {
    /**
     * Evaluates whether the condition is met for the given editor, caret, and data context.
     *
     * [editor] The editor instance where the action is being evaluated.
     *
     * [caret] The caret in the editor. Can be null.
     *
     * [dataContext] The data context in which the action is evaluated. Can be null.
     *
     * @return `true` if the condition is met; `false` otherwise.
     */
    fun evaluate(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean
}
