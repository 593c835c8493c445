/*
 * Builds the row of clickable status and action controls shown beside one MCP server entry in a
 * Swing panel. addServerActionsToPanel reads the server's status string without regard to case. It
 * appends controls in a fixed order: status-specific controls, a counts summary, an optional
 * registry label, then a "More..." popup trigger. Every control is a JBLabel styled as a link,
 * with mouse listeners that either send an MCPServerAction through McpServerActionCommandService
 * or open the MCP log tool window on that server. The class keeps no state, so one instance can
 * fill any number of panels.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.service.McpServerActionCommandService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogView
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JPanel
import com.github.cyvotia.mcp.dialog.McpSamplingModelSelectorDialog
import com.intellij.openapi.wm.IdeFocusManager

/**
 * Renderer for MCP server action buttons (Start, Stop, Restart, More menu)
 */
class McpServerActionsRenderer {

    /**
     * Adds action buttons based on server status
     */
    fun addServerActionsToPanel(leftPanel: JPanel, server: McpServerWithTools) {
        // Status is lowercased before matching, so "Running" and "RUNNING" both hit the first
        // branch. A status outside the listed ones adds no status control but still gets the info
        // text and the More menu.
        when (server.status.lowercase()) {
            "running" -> {
                // Controls are appended in call order, so a running server reads left to right as
                // Running, Stop, Restart.
                addRunningStatus(leftPanel, server.name)
                addStopButton(leftPanel, server.name)
                addRestartButton(leftPanel, server.name)
            }

            "error" -> {
                // An errored server is offered Restart only, never Start.
                addRestartButton(leftPanel, server.name)
            }

            "stopped", "unknown" -> {
                // An "unknown" status is treated exactly like "stopped" and offered Start.
                addStartButton(leftPanel, server.name)
            }

            "starting" -> {
                // The starting state shows a passive grey label with no listener, so no action can
                // be sent from this row until the status changes.
                addStartingStatus(leftPanel)
            }

            "blocked" -> {
                // The registry text is passed along only to serve as the tooltip of the Blocked
                // label.
                addBlockedStatus(leftPanel, server.registryInfo)
            }
        }

        // Add server info (tool counts, etc.)
        addServerInfo(leftPanel, server)

        // Add registry info if available (not for blocked servers)
        server.registryInfo?.takeIf { it.isNotEmpty() && server.status.lowercase() != "blocked" }?.let { registryInfo ->
            addRegistryInfoAction(leftPanel, registryInfo)
        }

        // Add More actions menu (not for blocked servers)
        if (server.status.lowercase() != "blocked") {
            // Blocked servers get neither the registry label nor this menu, so logout, OAuth and
            // model access actions are not reachable for them.
            addMoreActionsMenu(leftPanel, server)
        }
    }

    private fun addStartButton(panel: JPanel, serverName: String) {
        // Each add helper puts an 8-pixel strut before its control, so spacing stays even
        // whichever subset of controls a status produces.
        panel.add(Box.createHorizontalStrut(8))
        panel.add(createActionButton("Start", null, serverName, MCPServerAction.START))
    }

    private fun addRunningStatus(panel: JPanel, serverName: String) {
        panel.add(Box.createHorizontalStrut(8))
        panel.add(createRunningStatusLabel(serverName))
    }

    private fun addStopButton(panel: JPanel, serverName: String) {
        panel.add(Box.createHorizontalStrut(8))
        panel.add(
            createActionButton(
                "Stop",
                null,
                serverName,
                MCPServerAction.STOP
            )
        )
    }

    private fun addRestartButton(panel: JPanel, serverName: String) {
        panel.add(Box.createHorizontalStrut(8))
        panel.add(
            createActionButton(
                "Restart",
                null,
                serverName,
                MCPServerAction.RESTART
            )
        )
    }

    private fun addStartingStatus(panel: JPanel) {
        panel.add(Box.createHorizontalStrut(8))
        val startingLabel = JBLabel("Starting...").apply {
            foreground = JBColor.GRAY
            // Secondary labels use a font one point below the label's default, e.g. 13pt becomes
            // 12pt.
            font = font.deriveFont(font.size - 1f)
        }
        panel.add(startingLabel)
    }

    private fun addBlockedStatus(panel: JPanel, registryInfo: String?) {
        panel.add(Box.createHorizontalStrut(8))
        val blockedLabel = JBLabel("Blocked").apply {
            foreground = JBColor.GRAY
            font = font.deriveFont(font.size - 1f)
            // A null registryInfo falls back to a fixed policy message, so the tooltip is never
            // empty for a null value.
            toolTipText = registryInfo ?: "Server is blocked by policy"
        }
        panel.add(blockedLabel)
    }

    private fun addServerInfo(panel: JPanel, server: McpServerWithTools) {
        val infoText = buildServerInfoText(server)
        // The text is empty when the server has no tools, prompts or resources; in that case the
        // strut is skipped too, leaving no stray gap.
        if (infoText.isNotEmpty()) {
            panel.add(Box.createHorizontalStrut(8))
            val infoLabel = JBLabel(infoText).apply {
                foreground = UIUtil.getInactiveTextColor()
                font = font.deriveFont(font.size - 1f)
            }
            panel.add(infoLabel)
        }
    }

    private fun addMoreActionsMenu(panel: JPanel, server: McpServerWithTools) {
        panel.add(Box.createHorizontalStrut(8))
        panel.add(createMoreActionsLabel(server))
    }

    private fun addRegistryInfoAction(panel: JPanel, registryInfo: String) {
        panel.add(Box.createHorizontalStrut(8))
        // The visible text is fixed and the registry details appear only in the tooltip; the
        // default cursor marks the label as not clickable.
        val infoLabel = JBLabel("RegistryInfo").apply {
            foreground = UIUtil.getInactiveTextColor()
            font = font.deriveFont(font.size - 1f)
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
            toolTipText = registryInfo
        }
        panel.add(infoLabel)
    }

    private fun createActionButton(
        text: String,
        icon: Icon?,
        serverName: String,
        action: MCPServerAction
    ): JBLabel {
        // Every caller shown passes a null icon, so these buttons render as text only.
        val button = JBLabel(text, icon, JBLabel.LEFT).apply {
            foreground = Style.Colors.FollowUp
            font = font.deriveFont(font.size - 1f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = text
            iconTextGap = 4
        }

        // Add click handler
        button.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // The server name and action are captured when the label is built, so each click
                // sends that same pair.
                handleServerAction(serverName, action)
            }

            override fun mouseEntered(e: MouseEvent) {
                // Hover brightens the link colour and mouseExited restores it, giving link-like
                // feedback without a real button.
                button.foreground = Style.Colors.FollowUp.brighter()
            }

            override fun mouseExited(e: MouseEvent) {
                button.foreground = Style.Colors.FollowUp
            }
        })

        return button
    }

    private fun createRunningStatusLabel(serverName: String): JBLabel {
        return JBLabel("Running", AllIcons.General.InspectionsOK, JBLabel.LEFT).apply {
            foreground = Style.Colors.FollowUp
            font = font.deriveFont(font.size - 1f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = "View MCP runtime logs"
            iconTextGap = 4

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Clicking the Running status opens the logs rather than sending any server
                    // action.
                    openMcpLogToolWindowAndSelectServer(serverName)
                }

                override fun mouseEntered(e: MouseEvent) {
                    foreground = Style.Colors.FollowUp.brighter()
                }

                override fun mouseExited(e: MouseEvent) {
                    foreground = Style.Colors.FollowUp
                }
            })
        }
    }

    private fun buildServerInfoText(server: McpServerWithTools): String {
        val parts = mutableListOf<String>()

        val toolsCount = server.tools.size
        // Null prompt or resource lists count as zero, so missing data simply drops that part from
        // the summary.
        val promptsCount = server.prompts?.size ?: 0
        // Resources and resource templates are summed into one figure; 2 resources plus 1 template
        // show as a count of 3.
        val resourcesCount = (server.resources?.size ?: 0) + (server.resourceTemplates?.size ?: 0)

        // Each nonzero count adds one localized fragment whose wording comes from the bundle key.
        // With 3 tools, 0 prompts and 3 resources, only the tools and resources fragments are
        // kept.
        if (toolsCount > 0) {
            parts.add(CopilotBundle.get("copilot.mcp.server.info.tools.text", toolsCount))
        }

        if (promptsCount > 0) {
            parts.add(CopilotBundle.get("copilot.mcp.server.info.prompts.text", promptsCount))
        }

        if (resourcesCount > 0) {
            parts.add(CopilotBundle.get("copilot.mcp.server.info.resources.text", resourcesCount))
        }

        // Fragments are joined with ", "; with no fragments the result is an empty string, which
        // addServerInfo treats as nothing to show.
        return parts.joinToString(", ")
    }

    private fun createMoreActionsLabel(server: McpServerWithTools): JBLabel {
        val moreLabel = JBLabel("More...").apply {
            foreground = Style.Colors.FollowUp
            font = font.deriveFont(font.size - 1f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = "More actions"
        }

        moreLabel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // The mouse event is forwarded so the popup can be placed at the click point.
                showMoreActionsPopup(server, e)
            }

            override fun mouseEntered(e: MouseEvent) {
                moreLabel.foreground = Style.Colors.FollowUp.brighter()
            }

            override fun mouseExited(e: MouseEvent) {
                moreLabel.foreground = Style.Colors.FollowUp
            }
        })

        return moreLabel
    }

    private fun showMoreActionsPopup(server: McpServerWithTools, mouseEvent: MouseEvent) {
        // The menu is rebuilt on every click, but from the server object captured when the label
        // was created, so it reflects that snapshot.
        val actionGroup = DefaultActionGroup().apply {
            // Open MCP Log tool window action
            add(object : AnAction("Show Output", "Open MCP runtime logs", AllIcons.Debugger.Console) {
                override fun actionPerformed(e: AnActionEvent) {
                    openMcpLogToolWindowAndSelectServer(server.name)
                }

                override fun getActionUpdateThread(): ActionUpdateThread {
                    // Each action declares the background update thread, so the platform does not
                    // have to call its update on the UI thread.
                    return ActionUpdateThread.BGT
                }

            })

            // Add logout action if server requires authentication
            server.authInfo?.let { authInfo ->
                val logoutAction = object : AnAction(
                    "Logout(${authInfo.accountName})",
                    "Log out from ${authInfo.accountName}",
                    AllIcons.Actions.Exit
                ) {
                    override fun actionPerformed(e: AnActionEvent) {
                        // Logout goes through the same command path as Start and Stop, keyed only
                        // by server name.
                        handleServerAction(server.name, MCPServerAction.LOGOUT)
                    }

                    override fun getActionUpdateThread(): ActionUpdateThread {
                        return ActionUpdateThread.BGT
                    }
                }
                // Logout is offered only when the server has authInfo, and its label embeds the
                // account name, e.g. "Logout(name)".
                add(logoutAction)

                // Add clear OAuth action for dynamic registration servers
                if (authInfo.isDynamic) {
                    // Clearing the OAuth registration is offered only for servers whose authInfo
                    // is marked dynamic, and only alongside Logout.
                    val clearOAuthAction = object : AnAction(
                        "Clear OAuth Registration",
                        "Clear stored OAuth registration",
                        AllIcons.Actions.GC
                    ) {
                        override fun actionPerformed(e: AnActionEvent) {
                            handleServerAction(server.name, MCPServerAction.CLEAR_OAUTH)
                        }

                        override fun getActionUpdateThread(): ActionUpdateThread {
                            return ActionUpdateThread.BGT
                        }
                    }
                    add(clearOAuthAction)
                }
            }

            // Config Model Access action
            add(object : AnAction(
                "Config Model Access",
                "Configure MCP server settings",
                AllIcons.General.Settings
            ) {
                override fun actionPerformed(e: AnActionEvent) {
                    // Open the MCP Sampling Model Selector dialog
                    val project = ProjectManager.getInstance().openProjects.firstOrNull()
                    // The project is the first open project, or null if none is open, and is
                    // passed to the dialog unchanged.
                    McpSamplingModelSelectorDialog.openSamplingModelSelector(
                        server.name,
                        project
                    )
                }

                override fun getActionUpdateThread(): ActionUpdateThread {
                    return ActionUpdateThread.BGT
                }
            })
        }

        // The popup has no title and an empty data context, so none of its actions rely on context
        // data; speed search lets the user filter items by typing.
        val popup = JBPopupFactory.getInstance().createActionGroupPopup(
            null,
            actionGroup,
            SimpleDataContext.builder().build(),
            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
            false
        )

        // The popup opens at the screen location of the click, anchored to the label that was
        // clicked.
        popup.showInScreenCoordinates(mouseEvent.component, mouseEvent.locationOnScreen)
    }

    /**
     * Handle server action for both action links and buttons
     */
    private fun handleServerAction(serverName: String, action: MCPServerAction) {
        // Every server command from this class passes through this one application-level service.
        // The call's outcome is not checked here.
        val service = McpServerActionCommandService.getInstance()
        service.sendServerAction(serverName, action)
    }

    /**
     * Opens the MCP Log tool window and selects the specified server.
     */
    private fun openMcpLogToolWindowAndSelectServer(serverName: String) {
        try {
            // Uses the project of the last focused frame, else the first open project. With no
            // project open, nothing happens and no error is shown.
            val project = IdeFocusManager.getGlobalInstance().lastFocusedFrame?.project
                ?: ProjectManager.getInstance().openProjects.firstOrNull() ?: return
            // The project is resolved first from the last focused frame, so the log opens in the
            // window the user was working in when several projects are open.
            val toolWindowManager = ToolWindowManager.getInstance(project)
            // The tool window is looked up by its id string. If nothing is registered under that
            // id, the safe call below skips everything.
            val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")

            // Selecting the server runs in the callback that show invokes, so the content is
            // accessed only after the window is shown.
            toolWindow?.show {
                // Get the MCP Log content and select the server
                val content = toolWindow.contentManager.getContent(0)
                // The view is reached through the content's disposer, and the safe cast makes any
                // other disposer type a silent no-op.
                val mcpLogView = content?.disposer as? CopilotMCPLogView
                mcpLogView?.selectServer(serverName)
            }
        } catch (e: Exception) {
            // Failures to open the log window are ignored
        }
    }
}
