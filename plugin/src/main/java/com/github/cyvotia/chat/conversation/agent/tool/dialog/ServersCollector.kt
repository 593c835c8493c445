/*
 * Schedules a focus-preserving refresh of the tools popup each time a new list of MCP servers with
 * tools is emitted; the list itself goes unused.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.mcp.McpServerWithTools
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for MCP tools updates
 */
internal class ServersCollector(
    private val popup: ToolsPopupComponent
) : FlowCollector<List<McpServerWithTools>> {
    override suspend fun emit(value: List<McpServerWithTools>) {
        ApplicationManager.getApplication().invokeLater {
            popup.refreshContentPreservingFocus()
        }
    }
}
