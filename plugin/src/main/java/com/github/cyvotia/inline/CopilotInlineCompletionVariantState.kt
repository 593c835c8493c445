/*
 * Stores two values on a UserDataHolderBase under private keys: the raw completion a suggestion
 * was built from and a pending ReplaceAfterInsertion edit. The keys are private, so these methods
 * are the only way to read or write them. Getters return null until the matching setter has run.
 * removeReplaceAfterInsertion clears the edit by storing null. The snapshot overload reads the raw
 * completion from the snapshot's own data holder.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.lang.agent.commands.InlineCompletionResult
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

object CopilotInlineCompletionVariantState {
    private val RAW_COMPLETION_KEY = Key.create<InlineCompletionResult.InlineCompletion>(
        "copilot.inline.completion.rawCompletion"
    )

    private val REPLACE_AFTER_INSERTION_KEY = Key.create<ReplaceAfterInsertion>(
        "copilot.inline.completion.replaceAfterInsertion"
    )

    fun getRawCompletion(data: UserDataHolderBase): InlineCompletionResult.InlineCompletion? =
        data.getUserData(RAW_COMPLETION_KEY)

    fun getRawCompletion(variant: InlineCompletionVariant.Snapshot): InlineCompletionResult.InlineCompletion? =
        variant.data.getUserData(RAW_COMPLETION_KEY)

    fun setRawCompletion(data: UserDataHolderBase, rawCompletion: InlineCompletionResult.InlineCompletion) =
        data.putUserData(RAW_COMPLETION_KEY, rawCompletion)

    fun getReplaceAfterInsertion(data: UserDataHolderBase): ReplaceAfterInsertion? =
        data.getUserData(REPLACE_AFTER_INSERTION_KEY)

    fun setReplaceAfterInsertion(data: UserDataHolderBase, replaceAfterInsertion: ReplaceAfterInsertion) =
        data.putUserData(REPLACE_AFTER_INSERTION_KEY, replaceAfterInsertion)

    val InlineCompletionInsertEnvironment.replaceAfterInsertion: ReplaceAfterInsertion?
        get() = getReplaceAfterInsertion(this)

    fun removeReplaceAfterInsertion(data: UserDataHolderBase) =
        data.putUserData(REPLACE_AFTER_INSERTION_KEY, null)
}
