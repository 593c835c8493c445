/*
 * Delegates all behavior to a new SwitchInlineCompletionVariantAction.Next instance, created per
 * wrapper.
 */
package com.github.cyvotia.inline.actions

import com.intellij.codeInsight.inline.completion.SwitchInlineCompletionVariantAction

class NextInlineCompletionSuggestionAction : AnActionWrapper(SwitchInlineCompletionVariantAction.Next())
