/*
 * Delegates all behavior to the action registered as InsertInlineCompletionLineAction, looked up
 * when constructed.
 */
package com.github.cyvotia.inline.actions

import com.intellij.openapi.actionSystem.ActionManager

class ApplyInlineCompletionLineAction : AnActionWrapper(
    ActionManager.getInstance().getAction("InsertInlineCompletionLineAction")!!
)
