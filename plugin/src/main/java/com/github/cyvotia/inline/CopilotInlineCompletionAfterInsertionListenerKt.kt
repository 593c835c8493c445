/*
 * Provides helpers that subscribe to the after-insertion topic on the application message bus.
 * Each subscription ends when the given parent is disposed. JvmName fixes the class name that Java
 * callers see.
 */
@file:JvmName("CopilotInlineCompletionAfterInsertionListenerKt")

package com.github.cyvotia.inline

import com.intellij.openapi.Disposable
import com.intellij.util.application

public fun subscribeToCopilotInlineCompletionAfterInsertion(
    parent: Disposable,
    listener: CopilotInlineCompletionAfterInsertionListener,
) {
    application
        .messageBus
        .connect(parent)
        .subscribe(CopilotInlineCompletionAfterInsertionListener.TOPIC, listener)
}

/**
 * Wraps a plain lambda in a listener object and delegates to the first overload.
 */
public fun subscribeToCopilotInlineCompletionAfterInsertion(
    parent: Disposable,
    listener: () -> Unit,
): Unit =
    subscribeToCopilotInlineCompletionAfterInsertion(
        parent,
        object : CopilotInlineCompletionAfterInsertionListener {
            override fun onAfterInsertion() {
                listener()
            }
        },
    )
