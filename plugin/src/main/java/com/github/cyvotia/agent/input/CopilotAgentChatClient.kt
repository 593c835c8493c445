/*
 * The agent chat window's client for MCP: the input panel's tools and MCP log buttons reach the
 * MCP tools popup and the MCP log tool window through it.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogToolWindowFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager

/** Holds the [copilotMCPClient] of the agent chat window. */
class CopilotAgentChatClient private constructor() {
    val copilotMCPClient: CopilotMCPClient? = CopilotMCPClient()

    /** Shows the MCP servers and their tools, and the MCP log. */
    class CopilotMCPClient {
        /** Opens the MCP tools popup over the project's window; [tools] are the tools the current custom agent names. */
        fun showMCPToolsList(project: Project, tools: List<String>) {
            val frame = WindowManager.getInstance().getFrame(project) ?: return
            MCPToolsPopupController(project).show(frame.rootPane)
        }

        fun showMCPLogMessage(project: Project) {
            ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID)?.show()
        }
    }

    companion object {
        private val instance = CopilotAgentChatClient()

        @JvmStatic
        fun getInstance(project: Project?): CopilotAgentChatClient = instance
    }
}
