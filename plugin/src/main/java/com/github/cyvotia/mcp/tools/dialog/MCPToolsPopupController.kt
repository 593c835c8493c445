/*
 * Opens the MCP tools dialog and, after it closes, passes only the changed tool statuses to the
 * update command service. show() snapshots the service's current statuses, then blocks in the
 * modal dialog while each toggle is written straight to the service. It then diffs the service
 * state against the snapshot. The diff runs whether the dialog ended through Apply or Cancel,
 * because the result of showAndGet is ignored.
 */
package com.github.cyvotia.mcp.tools.dialog

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.service.McpFileService
import com.github.cyvotia.mcp.service.McpUpdateToolsStatusCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.openapi.project.Project

/**
 * Controller class for managing the MCP Tools Selection popup dialog.
 * Handles the lifecycle of the dialog and coordinates between the UI and the service layer.
 */
class MCPToolsPopupController(private val project: Project) {

    private var dialog: MCPToolsDialog? = null
    private val mcpToolsService: MCPToolsService = MCPToolsService.getInstance()
    /**
     * Baseline for the change diff; replaced on every show().
     */
    private var initialToolStatuses: List<McpServerWithTools> = emptyList()
    /**
     * Re-entry guard for handleDialogClose, reset in a finally block.
     */
    private var isClosing = false

    fun show() {
        captureInitialState()
        createAndShowDialog()
        handleDialogClose()
    }

    private fun captureInitialState() {
        // Capture the current tool statuses before showing the dialog
        initialToolStatuses = mcpToolsService.mcpTools.value.map { server ->
            server.copy(tools = server.tools.map { it.copy() })
        }
    }

    private fun createAndShowDialog() {
        dialog = MCPToolsDialog(
            project = project,
            onToolStatusChange = ::handleToolStatusChange,
            onServerStatusChange = ::handleServerStatusChange,
            onAddMoreToolsClick = ::handleAddMoreToolsClick
        )

        // Show the dialog - it is blocking and will return when the dialog is closed
        dialog?.showAndGet()
    }

    internal fun handleToolStatusChange(serverName: String, toolName: String, isEnabled: Boolean) {
        mcpToolsService.updateToolStatus(serverName, toolName, isEnabled)
    }

    internal fun handleServerStatusChange(serverName: String, isEnabled: Boolean) {
        mcpToolsService.updateServerStatus(serverName, isEnabled)
    }

    internal fun handleAddMoreToolsClick() {
        // A new file service is created on each click to open the file.
        McpFileService().openFile()
    }

    private fun handleDialogClose() {
        // A nested call while a diff is already running returns without sending anything.
        if (isClosing) {
            return
        }

        isClosing = true
        try {
            // Only send updates if something actually changed
            val changedTools = mcpToolsService.getChangedToolStatuses(initialToolStatuses)
            // An empty diff sends no update command at all.
            if (changedTools.isNotEmpty()) {
                sendToolStatusUpdates(changedTools)
            }
        } finally {
            isClosing = false
        }
    }

    private fun sendToolStatusUpdates(changedTools: List<McpServerWithTools>) {
        val commandService = McpUpdateToolsStatusCommandService.getInstance()
        commandService.sendToolStatusUpdates(changedTools)
    }
}
