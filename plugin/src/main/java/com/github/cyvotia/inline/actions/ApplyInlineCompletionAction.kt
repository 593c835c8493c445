/*
 * Delegates all behavior to a new platform InsertInlineCompletionAction instance.
 */
package com.github.cyvotia.inline.actions

import com.intellij.codeInsight.inline.completion.InsertInlineCompletionAction

class ApplyInlineCompletionAction : AnActionWrapper(InsertInlineCompletionAction())
