/*
 * Base controller for one chat session. Subclasses supply the session, its manager, input access
 * and locking. This class creates the conversation service from the given factory, sends messages
 * on a pooled thread and tracks each reply that is still in progress by the message component that
 * shows it. stopActiveResponses ends every tracked reply at once.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.ConversationServiceFactory
import com.github.cyvotia.chat.conversation.CopilotConversationServiceFactory
import com.github.cyvotia.chat.conversation.conversationProgressHandler
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.intellij.openapi.application.ApplicationManager
import io.ktor.util.collections.ConcurrentMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.intellij.openapi.Disposable

abstract class SessionController(conversationServiceFactory: ConversationServiceFactory = CopilotConversationServiceFactory) {
    abstract val chatSessionManager: SessionManager?
    abstract val session: ChatSession

    open fun getSessionInput(): String? = null

    open fun updateInput(input: String?) {}

    /**
     * Keyed by the component rendering each reply. Because the map is concurrent,
     * stopActiveResponses can remove entries while it iterates over them.
     */
    val activeCopilotResponses: MutableMap<CopilotMessageComponent, ActiveResponse> = ConcurrentMap()

    /**
     * The factory receives this while the subclass is still being constructed, so any abstract
     * property it reads may not be initialized yet.
     */
    val conversationService: ConversationService = conversationServiceFactory.create(this)

    abstract fun lockSession()

    abstract fun unlockSession()

    abstract fun isUnlocked(chatSession: ChatSession): Boolean

    /**
     * Cancels the service's replies first. Then, for each tracked response, it stops the
     * typewriter and step panel, marks the component cancelled, passes isResponseFiltered to
     * cancel and removes the entry, so the map ends empty.
     */
    fun stopActiveResponses(isResponseFiltered: Boolean = false) {
        conversationService.cancelReplies()
        activeCopilotResponses.forEach { (messageComponent, activeResponse) ->
            messageComponent.typeWriter.stop()
            messageComponent.setCancelled()
            activeResponse.cancel(isResponseFiltered)
            removeActiveResponse(messageComponent)
            messageComponent.messageContentComponent.stepPanel.stop()
        }
    }

    fun removeActiveResponse(copilotMessageComponent: CopilotMessageComponent) {
        if (activeCopilotResponses.containsKey(copilotMessageComponent)) {
            activeCopilotResponses.remove(copilotMessageComponent)
        }
    }

    /**
     * The caller returns at once, and runBlocking holds the pooled worker until sendMessage
     * completes.
     */
    fun executeRequest(chatMessage: ChatMessage, middleware: List<ConversationProgressHandler>) {
        ApplicationManager.getApplication().executeOnPooledThread {
            runBlocking {
                launch { sendMessage(chatMessage, middleware) }
            }
        }
    }

    /**
     * Merges the middleware into one handler whose callbacks forward each event to every handler
     * in list order. With an empty list, events are simply dropped.
     */
    private suspend fun sendMessage(message: ChatMessage, middleware: List<ConversationProgressHandler>) {
        conversationService.onReply(
            message,
            conversationProgressHandler(
                onError = { conversationError: ConversationError -> middleware.forEach { it.onError(conversationError) } },
                onProgress = { conversationProgressValue: ConversationProgressValue -> middleware.forEach { it.onProgress(conversationProgressValue) } },
                onComplete = { conversationProgressValue: ConversationProgressValue -> middleware.forEach { it.onComplete(conversationProgressValue) } },
                onBegin = { disposable: Disposable -> middleware.forEach { it.onBegin(disposable) } },
                onUnauthorized = { unauthorized: Unauthorized -> middleware.forEach { it.onUnauthorized(unauthorized) }})
        )
    }
}
