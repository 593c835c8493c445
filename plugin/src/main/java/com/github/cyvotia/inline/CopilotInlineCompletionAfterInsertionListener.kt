/*
 * Defines a message-bus topic whose listeners receive a no-argument onAfterInsertion callback.
 */
package com.github.cyvotia.inline

import com.intellij.util.messages.Topic

interface CopilotInlineCompletionAfterInsertionListener {
    fun onAfterInsertion()

    companion object {
        val TOPIC: Topic<CopilotInlineCompletionAfterInsertionListener> =
            Topic.create(
                "copilot.inline.completion.progress",
                CopilotInlineCompletionAfterInsertionListener::class.java,
            )
    }
}
