/*
 * Handles a JSON-RPC request that asks whether a named MCP server may authenticate, by asking the
 * user in a modal Allow/Cancel dialog and answering with their choice. handleMessage returns a
 * pending promise at once. A coroutine on the plugin scope shows the dialog on the UI thread and
 * then completes the promise. The two getters give the request and response payload classes.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class LspOAuthRequestListener(
    private val log: Logger = GitHubLogger(LspOAuthRequestListener::class.java)
) : JsonRpcRequestListener<MCPOAuthRequest, MCPOAuthResponse> {

    override fun handleMessage(request: MCPOAuthRequest): Promise<MCPOAuthResponse> {
        log.debug("received MCP OAuth request: mcpServer=${request.mcpServer}, authLabel=${request.authLabel}")
        val promise = AsyncPromise<MCPOAuthResponse>()

        CopilotPluginService.getCoroutineScope().launch {
            try {
                val title = "GitHub Copilot"
                val description = "The MCP Server Definition '${request.mcpServer}' wants to authenticate to ${request.authLabel}."

                // Starting at 1 means that if the dialog never assigns a value, the answer is a
                // refusal.
                var result = 1 // Default to No

                // invokeAndWait runs the dialog on the event dispatch thread and holds this
                // coroutine until the user answers.
                com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait {
                    result = Messages.showYesNoDialog(
                        description,
                        title,
                        "Allow",
                        "Cancel",
                        Messages.getQuestionIcon()
                    )
                }

                // Yes = 0, No = 1
                val confirm = result == 0
                // For example, Allow returns 0 and gives confirm = true, while Cancel returns 1
                // and gives false.
                val response = MCPOAuthResponse(confirm)

                log.debug("User ${if (confirm) "confirmed" else "cancelled"} MCP OAuth request")
                promise.setResult(response)
            } catch (e: Throwable) {
                log.warn("failed to handle MCP OAuth request", e)
                // Any failure still completes the promise, with null, so the caller is never left
                // waiting.
                promise.setResult(null)
            }
        }

        // Returned before the user has answered.
        return promise
    }

    override fun getRequestType(): Class<MCPOAuthRequest> = MCPOAuthRequest::class.java

    override fun getResponseType(): Class<MCPOAuthResponse> = MCPOAuthResponse::class.java
}
