/*
 * Drives one chat message component from conversation events. A begin event registers the response
 * with the session controller. Progress events are replayed on the UI thread, where they record
 * the turn id, merge steps, place annotations and feed reply text to the typewriter. Completion
 * and error events defer their final UI work until the typewriter reports completion, and that
 * deferred work unlocks the session. The component's shared offset tracks where each new reply
 * starts, and a flag marks the first chunk.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.github.cyvotia.github.DeviceCodeResponse
import com.github.cyvotia.github.DeviceLoginDialog
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.chat.conversation.agent.rpc.toChatReferences
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager

class CopilotMessageComponentProgressHandler(
    private val copilotMessageComponent: CopilotMessageComponent,
    private val sessionController: SessionController
) : ConversationProgressHandler() {

    /**
     * Cleared by the first progress chunk handled on the UI thread, which also empties the message
     * content before any text is added.
     */
    private var initialMessage = true

    override fun onUnauthorized(unauthorized: Unauthorized) {
        sessionController.lockSession()
        val response = DeviceCodeResponse(
            "",
            unauthorized.userCode,
            unauthorized.verificationUri,
            0L,
            0L
        )
        val currentProject = project
        // The session stays locked until the login dialog code passed to runOnEdtAndWait returns,
        // and only then is it unlocked and the top panel refreshed.
        runOnEdtAndWait {
            DeviceLoginDialog.showDeviceLogin(
                currentProject,
                response,
            )
        }
        sessionController.unlockSession()
        copilotMessageComponent.forceRefreshTopPanel()
    }

    override fun onBegin(disposable: Disposable) {
        // Keyed by this component, so onComplete and onError can remove the same entry through
        // removeActiveResponse; the callback given to ActiveResponse does nothing.
        sessionController.activeCopilotResponses.put(
            copilotMessageComponent,
            ActiveResponse(
                disposable
            ) {
            }
        )
    }

    override fun onComplete(progress: ConversationProgressValue) {
        // Final updates wait in the typewriter's completion listener, which is registered before
        // flush is called, so unlocking, references and step collapsing happen once the typewriter
        // reports completion rather than when the event arrives.
        copilotMessageComponent.typeWriter.addOnCompleteListener {
            sessionController.unlockSession()

            progress.skillResolutions?.let {
                copilotMessageComponent.setReferences(it.toChatReferences())
            }

            progress.suggestedTitle?.let {
                ChatSessionRenameRequestListener.onSessionRenameRequest(
                    copilotMessageComponent.project,
                    sessionController.session,
                    it,
                    ChatSessionNameSource.COPILOT
                )
            }

            sessionController.removeActiveResponse(copilotMessageComponent)
            copilotMessageComponent.forceRefreshTopPanel()

            // The step panel is refilled with every step stored during progress, then made
            // collapsible and hidden.
            copilotMessageComponent.messageContentComponent.stepPanel.updateSteps(
                copilotMessageComponent.chatMessage.steps.values.toList()
            )
            copilotMessageComponent.messageContentComponent.stepPanel.makeCollapsible(true)
            copilotMessageComponent.messageContentComponent.stepPanel.hideContent()
        }

        copilotMessageComponent.typeWriter.flush()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // Each chunk is queued onto the application's UI thread, where events run in the order
        // they were queued, so message state and initialMessage are only touched there.
        ApplicationManager.getApplication().invokeLater {
            if (initialMessage) {
                initialMessage = false
                copilotMessageComponent.chatMessage.content = ""
                copilotMessageComponent.chatMessage.turnId = progress.turnId
            }

            if (!progress.steps.isNullOrEmpty()) {
                // Steps are stored by id, so a later chunk carrying the same id replaces the
                // earlier step.
                for (step in progress.steps) {
                    copilotMessageComponent.chatMessage.steps.put(step.id, step)
                }

                copilotMessageComponent.messageContentComponent.stepPanel.isVisible = true
                copilotMessageComponent.messageContentComponent.stepPanel.updateSteps(
                    copilotMessageComponent.chatMessage.steps.values.toList()
                )
            }

            progress.reply?.let { reply ->
                if (!progress.annotations.isNullOrEmpty()) {
                    for (annotation in progress.annotations) {
                        // Annotations are placed in whole-message coordinates: with offset 10 and
                        // a reply of length 3, start is 10 and stop is 13.
                        annotation.startOffset = copilotMessageComponent.offset

                        // only works for one annotation
                        annotation.stopOffset = annotation.startOffset + reply.length

                        copilotMessageComponent.chatMessage.annotations.add(annotation)
                    }
                }

                // The offset advances even when hideText suppresses display, so later positions
                // also count hidden text.
                copilotMessageComponent.offset += reply.length

                if (!progress.hideText) {
                    copilotMessageComponent.typeWriter.addText(reply)
                }
            }
        }
    }

    override fun onError(error: ConversationError) {
        copilotMessageComponent.typeWriter.addOnCompleteListener {
            sessionController.unlockSession()

            // A filtered response is shown as a filter notice, and any other error as an error
            // message.
            if (error.responseIsFiltered == true) {
                copilotMessageComponent.setFilter(error.message)
            } else {
                copilotMessageComponent.setError(error.message)
            }

            copilotMessageComponent.forceRefreshTopPanel()
            copilotMessageComponent.messageContentComponent.stepPanel.makeCollapsible(true)
        }

        // A filtered response stops the controller's active responses instead of flushing the
        // typewriter; in both cases the component's active entry is then removed.
        if (error.responseIsFiltered == true) {
            sessionController.stopActiveResponses(true)
        } else {
            copilotMessageComponent.typeWriter.flush()
        }

        sessionController.removeActiveResponse(copilotMessageComponent)
    }
}
