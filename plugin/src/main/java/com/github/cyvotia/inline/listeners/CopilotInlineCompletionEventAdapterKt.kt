/*
 * Provides the provider-type test that the Copilot event adapter uses to decide whether a
 * session's events should be forwarded.
 */
@file:JvmName("CopilotInlineCompletionEventAdapterKt")

package com.github.cyvotia.inline.listeners

import com.github.cyvotia.inline.CopilotInlineCompletionProviderBase
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession

/**
 * Kotlin extension function to check if the current session is managed by the Copilot provider.
 */
internal fun InlineCompletionSession.isCopilot(): Boolean {
    return this.provider is CopilotInlineCompletionProviderBase
}
