package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.util.ResponseManager
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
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

    fun cancelAwaitingJob(identifier: String) {
        coroutineScope.launch { responseManager.cancelAwaitingJob(identifier) }
    }

    companion object {
        fun getInstance(): ElicitationManager = application.service<ElicitationManager>()
    }
}
