/*
 * Runs after an inline completion is inserted. It can apply a follow-up replacement that
 * CopilotInlineCompletionVariantState supplies for the insert environment, and it then publishes
 * onAfterInsertion on the application message bus. A replacement is deferred to a later write
 * action wrapped in a command, and the notification is sent after that edit. Without a
 * replacement, the notification is sent right after the default afterInsertion. Either way,
 * listeners are notified once per insertion.
 */
package com.github.cyvotia.inline

import com.intellij.codeInsight.inline.completion.DefaultInlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.application.Application
import com.intellij.openapi.command.CommandProcessor
import com.intellij.util.application

class CopilotInlineCompletionInsertHandler : DefaultInlineCompletionInsertHandler() {
    override fun afterInsertion(
        environment: InlineCompletionInsertEnvironment,
        elements: List<InlineCompletionElement>,
    ) {
        // The extension property is only visible inside the variant state's scope. A null result
        // means no follow-up edit is needed.
        val replaceAfterInsertion = with(CopilotInlineCompletionVariantState) { environment.replaceAfterInsertion }
        replaceAfterInsertion?.let { replaceAfterInsert ->
            // replace the given range once the inserted text is in the document
            application.invokeLaterAndWrite {
                executeCommand(environment) { env ->
                    env.editor.document.deleteString(
                        replaceAfterInsert.startOffset,
                        replaceAfterInsert.endOffset,
                    )
                    env.editor.document.insertString(replaceAfterInsert.startOffset, replaceAfterInsert.replaceWith)
                }
                // Published inside the deferred write action after the command finishes, so
                // listeners see the replaced text.
                syncInsertionCompleted()
            }
        }

        super.afterInsertion(environment, elements)

        // Only the path without a replacement notifies here, so it avoids a second notification.
        if (replaceAfterInsertion == null) {
            syncInsertionCompleted()
        }
    }

    companion object {
        /**
         * One shared instance is enough because the handler keeps no per-instance state.
         */
        val INSTANCE = CopilotInlineCompletionInsertHandler()

        private fun Application.invokeLaterAndWrite(runnable: Runnable) =
            invokeLater {
                runWriteAction(runnable)
            }

        private fun executeCommand(
            environment: InlineCompletionInsertEnvironment,
            action: (InlineCompletionInsertEnvironment) -> Unit,
        ) {
            val project = environment.file.project

            // Running the edit as a command lets it be undone as one step. The command has no name
            // and no group id.
            CommandProcessor.getInstance().executeCommand(
                project,
                { action(environment) },
                null,
                null,
            )
        }

        /**
         * syncPublisher calls subscribers on the current thread before returning.
         */
        private fun syncInsertionCompleted() {
            application.messageBus
                .syncPublisher(CopilotInlineCompletionAfterInsertionListener.TOPIC)
                .onAfterInsertion()
        }
    }
}
