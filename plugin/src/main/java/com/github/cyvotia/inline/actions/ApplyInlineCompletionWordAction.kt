/*
 * Delegates all behavior to the action registered as InsertInlineCompletionWordAction, looked up
 * when constructed.
 */
package com.github.cyvotia.inline.actions

import com.intellij.openapi.actionSystem.ActionManager

class ApplyInlineCompletionWordAction : AnActionWrapper(
    ActionManager.getInstance().getAction("InsertInlineCompletionWordAction")!!
)
