/*
 * Classifies a request by the event that produced it. Direct calls are Manual, Cycling events are
 * Forced, and document changes and every other event are Automatic.
 */
@file:JvmName("CopilotInlineCompletionGateKt")

package com.github.cyvotia.inline

import com.github.cyvotia.editor.CompletionRequestType
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest

internal val InlineCompletionRequest.requestType: CompletionRequestType
    get() = when (this.event) {
        is InlineCompletionEvent.DirectCall -> CompletionRequestType.Manual
        is InlineCompletionEvent.DocumentChange,
        -> CompletionRequestType.Automatic

        is CopilotInlineCompletionEvent.Cycling -> CompletionRequestType.Forced

        else -> CompletionRequestType.Automatic
    }
