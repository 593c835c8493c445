/*
 * Asks the user to confirm a tool invocation. acquireConfirmation publishes the request and an
 * acknowledge token on the application message bus, and returns null if no listener acknowledges
 * within the timeout. Otherwise it suspends until accept or dismiss sends a decision for the same
 * identifier. The decision is then cached so getToolConfirmationDecision can collect it once.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.util.AcknowledgeTokenProvider
import com.github.cyvotia.util.ResponseManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class ToolConfirmationManager(private val coroutineScope: CoroutineScope) {

    companion object {

        fun getInstance() = service<ToolConfirmationManager>()
    }

    /**
     * Created lazily and started on first use, so the response manager runs in the service's
     * coroutine scope.
     */
    private val responseManager: ResponseManager<ToolInvocationIdentifier, UserToolConfirmationDecision> by lazy {
        ResponseManager<ToolInvocationIdentifier, UserToolConfirmationDecision>(
            coroutineScope = coroutineScope
        ).also { it.startup() }
    }

    private val confirmationCache = mutableMapOf<ToolInvocationIdentifier, UserToolConfirmationDecision>()

    private val acknowledgeTokenProvider
        get() = service<AcknowledgeTokenProvider>()

    suspend fun acquireConfirmation(request: ToolConfirmationRequest): UserToolConfirmationDecision? {
        // Create token
        val token = acknowledgeTokenProvider.createToken()
        // Notify listeners, acknowledge the token
        application.messageBus.syncPublisher(ToolConfirmationListener.TOPIC).onToolConfirmationRequest(request, token)
        // wait for listener to acknowledge
        val acknowledged = token.use { it.awaitAcknowledge(1000) }
        // A false result means no listener took the request, so the caller gets null instead of
        // waiting for a response.
        if (!acknowledged) {
            return null
        }
        // Wait for response
        val decision = responseManager.awaitResponse(request.identifier)
        // The cache is a plain mutable map, so every read and write locks on it.
        synchronized(confirmationCache) {
            confirmationCache[request.identifier] = decision
        }
        return decision
    }

    fun getToolConfirmationDecision(requestIdentifier: ToolInvocationIdentifier): UserToolConfirmationDecision? {
        synchronized(confirmationCache) {
            // Removing the entry means each decision can be read only once, and later calls return
            // null.
            return confirmationCache.remove(requestIdentifier)
        }
    }

    suspend fun accept(requestIdentifier: ToolInvocationIdentifier, project: Project) {
        responseManager.sendResponse(requestIdentifier, UserToolConfirmationDecision.Accepted(project))
    }

    suspend fun dismiss(requestIdentifier: ToolInvocationIdentifier, project: Project) {
        responseManager.sendResponse(requestIdentifier, UserToolConfirmationDecision.Dismissed(project))
    }

    /**
     * Launches in the service scope, so callers need not suspend and the call returns before
     * cancellation finishes.
     */
    fun cancelAwaitingJob(requestIdentifier: ToolInvocationIdentifier) {
        coroutineScope.launch {
            responseManager.cancelAwaitingJob(requestIdentifier)
        }
    }

}
