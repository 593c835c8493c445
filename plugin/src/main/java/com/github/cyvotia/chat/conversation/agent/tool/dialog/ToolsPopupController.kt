package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationUpdateToolsStatusCommand
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolService
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.updateToolsStatus
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.service.McpFileService
import com.github.cyvotia.mcp.service.McpUpdateToolsStatusCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.openapi.project.Project
import com.intellij.util.io.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the tools dialog for a chat mode and sends what the user turned on or off when the dialog
 * is applied.
 *
 * For a custom agent the dialog shows the agent's own tools checked: those its file lists in
 * `tools` (all of a server's tools for the server's name followed by a slash and a star, every
 * tool when the file lists none). While the
 * dialog is open the MCP tool list shows these statuses instead of the user's own; when it closes
 * the user's statuses come back. Apply sends every tool with its status for the agent
 * (conversation/updateToolsStatus with the agent's id), and the agent writes the tools that are on
 * into the front matter of the agent file.
 *
 * For a built-in mode the toggles of MCP tools are the user's own statuses, sent as they are by the
 * MCP tools popup; the built-in tools are sent for the mode's kind.
 */
class ToolsPopupController(private val project: Project) {
    private val mcpToolsService = MCPToolsService.getInstance()
    private val conversationToolService = ConversationToolService.getInstance()

    /** Statuses set in the dialog, by tool key ("server/tool" for MCP tools, the name for built-in ones). */
    private val changed = mutableMapOf<String, Boolean>()

    suspend fun showSuspend(mode: ChatMode) {
        val command = withContext(Dispatchers.Main) { show(mode) } ?: return
        CopilotAgentProcessService.getInstance().updateToolsStatus(command).await()
    }

    /** Shows the dialog (on the EDT) until it closes; gives the command to send when it was applied. */
    private fun show(mode: ChatMode): ConversationUpdateToolsStatusCommand? {
        val custom = !mode.isBuiltIn
        val userStatuses = mcpToolsService.mcpTools.value
        val listed = mode.customChatAgents?.tools
        fun isOn(key: String, server: String?, userStatus: Boolean = true): Boolean =
            changed[key] ?: if (!custom) userStatus else listed == null || key in listed || (server != null && "$server/*" in listed)
        fun withModeStatuses(servers: List<McpServerWithTools>) = servers.map { s ->
            s.copy(tools = s.tools.map { t -> t.copy(isEnabled = isOn("${s.name}/${t.name}", s.name)) })
        }

        val builtIn = ConversationToolStoreService.getInstance().getBuiltInTools()
        conversationToolService.builtInTools = builtIn.map { it.copy(isEnabled = isOn(it.name, null, it.isEnabled)) }
        val overlay = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        if (custom) {
            mcpToolsService.update(withModeStatuses(userStatuses))
            // Keeps the agent's statuses shown while servers report new tool lists.
            overlay.launch {
                mcpToolsService.mcpTools.collect { servers ->
                    val shown = withModeStatuses(servers)
                    if (shown != servers) mcpToolsService.update(shown)
                }
            }
        }
        val dialog = ToolsDialog(
            project,
            mode,
            onToolStatusChange = { serverName, toolName, status, _ ->
                if (serverName == BUILT_IN_TOOLS) {
                    changed[toolName] = status
                    conversationToolService.builtInTools = conversationToolService.builtInTools.map {
                        if (it.name == toolName) it.copy(isEnabled = status) else it
                    }
                } else {
                    changed["$serverName/$toolName"] = status
                    mcpToolsService.updateToolStatus(serverName, toolName, status)
                }
            },
            onServerStatusChange = { serverName, status ->
                mcpToolsService.mcpTools.value.firstOrNull { it.name == serverName }?.tools?.forEach { changed["$serverName/${it.name}"] = status }
                mcpToolsService.updateServerStatus(serverName, status)
            },
            onAddMoreToolsClick = { McpFileService().openFile() },
        )
        val applied = try {
            dialog.showAndGet()
        } finally {
            overlay.cancel()
        }

        val modeServers = mcpToolsService.mcpTools.value.let { if (custom) withModeStatuses(it) else it }
        if (custom) {
            val before = userStatuses.associate { s -> s.name to s.tools.associate { it.name to it.isEnabled } }
            mcpToolsService.update(mcpToolsService.mcpTools.value.map { s ->
                s.copy(tools = s.tools.map { t -> t.copy(isEnabled = before[s.name]?.get(t.name) ?: true) })
            })
        } else {
            val changedTools = mcpToolsService.getChangedToolStatuses(userStatuses)
            if (changedTools.isNotEmpty()) McpUpdateToolsStatusCommandService.getInstance().sendToolStatusUpdates(changedTools)
        }
        if (!applied || changed.isEmpty()) return null

        val tools = builtIn.map { status(it.name, isOn(it.name, null, it.isEnabled)) } +
            modeServers.flatMap { s -> s.tools.map { status("${s.name}/${it.name}", it.isEnabled) } }
        return ConversationUpdateToolsStatusCommand(tools, mode.kind, if (custom) mode.id else null)
    }

    private fun status(name: String, on: Boolean) = mapOf("name" to name, "status" to if (on) "enabled" else "disabled")

    private companion object {
        /** The server name the dialog reports built-in tools under. */
        const val BUILT_IN_TOOLS = "built-in-tools"
    }
}
