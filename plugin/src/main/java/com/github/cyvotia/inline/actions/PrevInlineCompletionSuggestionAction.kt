/*
 * Delegates all behavior to a new SwitchInlineCompletionVariantAction.Prev instance, created per
 * wrapper.
 */
package com.github.cyvotia.inline.actions

import com.intellij.codeInsight.inline.completion.SwitchInlineCompletionVariantAction

class PrevInlineCompletionSuggestionAction : AnActionWrapper(SwitchInlineCompletionVariantAction.Prev())
