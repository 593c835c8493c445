/*
 * Applies streamed conversation events to one CopilotMessageComponent. Progress chunks append
 * reply text, steps, notifications, confirmations and annotations, while references are collected
 * in a builder and attached only at completion. onBegin must run before any references are kept,
 * since it creates the builder and registers the response as active with the SessionController.
 * Completion and ordinary errors defer their final UI work until the typewriter reports
 * completion, and every terminal path unlocks the session. The unauthorized and error paths drop
 * the builder, so references gathered so far are discarded.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.agent.NoOpRemoteAgentService
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.references.ChatReferencesBuilder
import com.github.cyvotia.chat.message.references.toChatReferences
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager

internal class CopilotMessageComponentProgressHandler(
    private val copilotMessageComponent: CopilotMessageComponent,
    private val sessionController: SessionController,
    private val remoteAgentService: RemoteAgentService = NoOpRemoteAgentService,
) : ConversationProgressHandler() {
    /**
     * True until the first progress chunk arrives; that chunk clears any existing message content
     * and records the turn id.
     */
    private var initialMessage = true
    /**
     * Null before onBegin and after an error or unauthorized response; references are only
     * collected while it is set.
     */
    private var referencesBuilder: ChatReferencesBuilder? = null

    override fun onUnauthorized(unauthorized: Unauthorized) {
        referencesBuilder = null
        val remoteAgent = remoteAgentService.getRemoteAgentBySlug(unauthorized.agentSlug)
        if (remoteAgent != null) {
            val questionToResend = getLastMessage(sessionController)
            // The callback resends the last user message in the same session. If
            // setAuthorizationRequired returns null, the elvis branch shows a generic error
            // instead.
            copilotMessageComponent.setAuthorizationRequired(remoteAgent, unauthorized.authorizationUri) {
                UserMessageListener.onUserMessage(questionToResend, sessionController.session, null, null, null)
            }
                ?: copilotMessageComponent.setUnexpectedError()
        } else {
            copilotMessageComponent.setUnexpectedError()
        }
        // Runs on both branches, so the session is unlocked after any authorization failure.
        sessionController.unlockSession()
    }

    override fun onBegin(disposable: Disposable) {
        referencesBuilder = ChatReferencesBuilder()
        // Keyed by the message component so that removeActiveResponse can later drop this entry;
        // the disposable is stored with it.
        sessionController.activeCopilotResponses[copilotMessageComponent] =
            ActiveResponse(disposable) {}
    }

    override fun onComplete(progress: ConversationProgressValue) {
        // Registered before flush is called, so these final steps run when the typewriter signals
        // completion. They unlock the session, attach the collected references, request a rename
        // when a title was suggested, and collapse the step panel.
        copilotMessageComponent.typeWriter.addOnCompleteListener {
            sessionController.unlockSession()
            referencesBuilder?.build()?.also { copilotMessageComponent.setReferences(it) }
            progress.suggestedTitle?.also { suggestedTitle ->
                ChatSessionRenameRequestListener.onSessionRenameRequest(
                    copilotMessageComponent.project,
                    sessionController.session,
                    suggestedTitle,
                    ChatSessionNameSource.COPILOT,
                )
            }
            sessionController.removeActiveResponse(copilotMessageComponent)
            copilotMessageComponent.updateActions()
            copilotMessageComponent.stepPanel.updateSteps(copilotMessageComponent.chatMessage.steps.values.toList())
            copilotMessageComponent.stepPanel.makeCollapsible(makeCollapsible = true)
            copilotMessageComponent.stepPanel.hideContent()
            copilotMessageComponent.focusPolicy?.addComponents(copilotMessageComponent)
        }
        copilotMessageComponent.typeWriter.flush()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // Each chunk is handled later on the event dispatch thread, because it changes Swing
        // components and the shared message model.
        ApplicationManager.getApplication().invokeLater {
            if (initialMessage) {
                initialMessage = false
                copilotMessageComponent.chatMessage.content = ""
                copilotMessageComponent.chatMessage.turnId = progress.turnId
            }
            progress.references?.toChatReferences()?.also { references ->
                referencesBuilder?.addReferences(references)
            }
            progress.steps?.takeIf { it.isNotEmpty() }?.let { steps ->
                steps.forEach { step ->
                    copilotMessageComponent.chatMessage.steps[step.id] = step
                }
                copilotMessageComponent.stepPanel.isVisible = true
                copilotMessageComponent.stepPanel.updateSteps(copilotMessageComponent.chatMessage.steps.values.toList())
            }

            progress.confirmationRequest?.let { confirmation ->
                copilotMessageComponent.chatMessage.confirmationRequest = confirmation
                copilotMessageComponent.addConfirmationDialog(confirmation)
            }

            progress.notifications?.takeIf { it.isNotEmpty() }?.let { notifications ->
                notifications.forEach { notification ->
                    copilotMessageComponent.chatMessage.notifications.add(notification)
                    copilotMessageComponent.addMessageNotification(notification)
                }
            }

            progress.reply?.also { reply ->
                progress.annotations?.also { annotations ->
                    if (annotations.isNotEmpty()) {
                        // Each annotation covers exactly this chunk of reply. With offset 40 and a
                        // 10-character reply, it spans 40 to 50, and offset then becomes 50.
                        annotations.forEach { annotation ->
                            annotation.startOffset = copilotMessageComponent.offset
                            annotation.stopOffset = annotation.startOffset + reply.length
                            copilotMessageComponent.chatMessage.annotations.add(annotation)
                        }
                    }
                }
                // The offset advances even when hideText suppresses display, so annotation offsets
                // count hidden text too.
                copilotMessageComponent.offset += reply.length
                if (!progress.hideText) {
                    copilotMessageComponent.typeWriter.addText(reply)
                }
            }
        }
    }

    override fun onError(error: ConversationError) {
        referencesBuilder = null
        copilotMessageComponent.typeWriter.addOnCompleteListener {
            sessionController.unlockSession()
            if (error.responseIsFiltered == true) {
                copilotMessageComponent.setFilter(error.message)
            } else {
                copilotMessageComponent.setError(error.message)
            }
            copilotMessageComponent.forceRefreshTopPanel()
            copilotMessageComponent.stepPanel.makeCollapsible(makeCollapsible = true)
        }
        // A filtered response calls stopActiveResponses(true) instead of flushing the remaining
        // text. Other errors flush, so the completion listener registered above can show the
        // error.
        if (error.responseIsFiltered == true) {
            sessionController.stopActiveResponses(true)
        } else {
            copilotMessageComponent.typeWriter.flush()
        }
        sessionController.removeActiveResponse(copilotMessageComponent)
    }
}
