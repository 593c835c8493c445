package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.util.AcknowledgeTokenProvider
import com.github.cyvotia.util.ResponseManager
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the MCP elicitation requests that wait for the user's answer, by request identifier.
 */
@Service(Service.Level.APP)
class ElicitationManager(private val coroutineScope: CoroutineScope) {
    private val responseManager: ResponseManager<String, JsonObject?> by lazy {
        ResponseManager<String, JsonObject?>(coroutineScope).also { it.startup() }
    }

    /**
     * Shows [request] in the chat session of its turn and waits for the user. The server's answer: `accept` with the
     * values, `decline`, or `cancel` when no session shows it or the turn is stopped.
     */
    suspend fun acquireElicitation(request: MCPElicitationRequest): JsonObject {
        val token = application.service<AcknowledgeTokenProvider>().createToken()
        application.messageBus.syncPublisher(ElicitationListener.TOPIC).onElicitationRequest(request, token)
        val answer = JsonObject().apply { addProperty("action", "cancel") }
        if (!token.use { token.awaitAcknowledge(1000) }) return answer
        val values = try {
            responseManager.awaitResponse(request.identifier)
        } catch (e: CancellationException) {
            return answer
        }
        answer.addProperty("action", if (values == null) "decline" else "accept")
        values?.let { answer.add("content", it) }
        return answer
    }

    /** The user's answer to the request [identifier]: the form's values, or null when declined. */
    suspend fun submit(identifier: String, values: JsonObject?) = responseManager.sendResponse(identifier, values)

    fun cancelAwaitingJob(identifier: String) {
        coroutineScope.launch { responseManager.cancelAwaitingJob(identifier) }
    }

    companion object {
        fun getInstance(): ElicitationManager = application.service<ElicitationManager>()
    }
}
