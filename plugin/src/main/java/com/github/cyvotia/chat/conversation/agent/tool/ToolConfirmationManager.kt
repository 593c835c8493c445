/*
 * Publishes a tool confirmation request on the application message bus and waits for a subscriber
 * to acknowledge it. It then suspends until accept or dismiss sends a decision for the same
 * invocation identifier through a shared ResponseManager. Each decision is also stored in a locked
 * cache, which getToolConfirmationDecision drains one entry at a time. cancelAwaitingJob hands the
 * cancellation to the service's coroutine scope.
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

/**
 * A Service that manages Confirmation Requests and Responses for Tool Invocations with User Interactions.
 */
@Service(Service.Level.APP)
class ToolConfirmationManager(private val coroutineScope: CoroutineScope) {

    /**
     * Built on first use, and startup is called before it is returned, so every await, send or
     * cancel works on a started manager.
     */
    private val responseManager: ResponseManager<ToolInvocationIdentifier, UserToolConfirmationDecision> by lazy {
        val newResponseManager = ResponseManager<ToolInvocationIdentifier, UserToolConfirmationDecision>(
            coroutineScope
        )
        newResponseManager.startup()
        newResponseManager
    }

    /**
     * Looked up from the application on each access rather than stored in a field.
     */
    private val acknowledgeTokenProvider: AcknowledgeTokenProvider
        get() = application.service<AcknowledgeTokenProvider>()

    private val confirmationCache = mutableMapOf<ToolInvocationIdentifier, UserToolConfirmationDecision>()

    suspend fun acquireConfirmation(request: ToolConfirmationRequest): UserToolConfirmationDecision? {
        val token = acknowledgeTokenProvider.createToken()
        application.messageBus.syncPublisher(ToolConfirmationListener.TOPIC)
            .onToolConfirmationRequest(request, token)
        // use closes the token whether or not an acknowledgement arrives within the 1000 limit; if
        // none arrives, the method returns null and never waits on responseManager.
        val confirmationReceived = token.use { token.awaitAcknowledge(1000) }
        if (!confirmationReceived) {
            // No handler of confirmation requests.
            return null
        }
        val decision: UserToolConfirmationDecision = responseManager.awaitResponse(request.identifier)
        // The map is a plain mutable map, so every read and write locks on it.
        synchronized(confirmationCache) {
            confirmationCache[request.identifier] = decision
        }
        return decision
    }

    /**
     * remove hands each cached decision out once; a second call for the same identifier returns
     * null.
     */
    fun getToolConfirmationDecision(requestIdentifier: ToolInvocationIdentifier) =
        synchronized(confirmationCache) { confirmationCache.remove(requestIdentifier) }

    suspend fun accept(requestIdentifier: ToolInvocationIdentifier, project: Project) = responseManager.sendResponse(requestIdentifier, UserToolConfirmationDecision.Accepted(project))

    suspend fun dismiss(requestIdentifier: ToolInvocationIdentifier, project: Project) = responseManager.sendResponse(requestIdentifier, UserToolConfirmationDecision.Dismissed(project))

    fun cancelAwaitingJob(requestIdentifier: ToolInvocationIdentifier) {
        // This method does not suspend, so the cancellation runs in a launched coroutine and may
        // finish after the method returns.
        coroutineScope.launch {
            responseManager.cancelAwaitingJob(requestIdentifier)
        }
    }

    /** Keys of sensitive tool calls the user allowed for the rest of a conversation, and per project. */
    private val sensitiveAutoAllowed = mutableSetOf<String>()
    private val sensitiveWorkspaceAutoAllowed = mutableMapOf<Project, MutableSet<String>>()

    fun isSensitiveAutoAllowed(key: String): Boolean = synchronized(sensitiveAutoAllowed) { key in sensitiveAutoAllowed }

    fun isSensitiveWorkspaceAutoAllowed(project: Project, key: String): Boolean =
        synchronized(sensitiveWorkspaceAutoAllowed) { sensitiveWorkspaceAutoAllowed[project]?.contains(key) == true }

    fun clearSensitiveAutoAllow(conversationId: String) {
        synchronized(sensitiveAutoAllowed) { sensitiveAutoAllowed.removeIf { it.startsWith("$conversationId:") } }
    }

    /** Answers a confirmation request as soon as it is received, without asking the user. */
    suspend fun resolveConfirmationRequestOnReceipt(project: Project, request: ToolConfirmationRequest, accepted: Boolean) =
        if (accepted) accept(request.identifier, project) else dismiss(request.identifier, project)

    /** The manager's answers for the tool calls of one project. */
    class ProjectConfirmations(private val project: Project) {
        suspend fun resolve(requestIdentifier: ToolInvocationIdentifier, confirmed: Boolean) =
            if (confirmed) getInstance().accept(requestIdentifier, project) else getInstance().dismiss(requestIdentifier, project)
    }

    companion object {
        fun getInstance(): ToolConfirmationManager {
            return application.service<ToolConfirmationManager>()
        }

        fun getInstance(project: Project) = ProjectConfirmations(project)
    }

}
