/*
 * Delegates all behavior to a new platform CallInlineCompletionAction instance.
 */
package com.github.cyvotia.inline.actions

import com.intellij.codeInsight.inline.completion.CallInlineCompletionAction

class DirectCallInlineCompletionAction : AnActionWrapper(CallInlineCompletionAction())
