/*
 * Shows a fixed-width popup of MCP servers and their tools, centered over the window that holds
 * the given component. show first snapshots the service's current tool statuses, then builds the
 * view, whose toggles write straight to MCPToolsService while the popup is open. Closing the popup
 * runs the cancel callback, which diffs the service state against that snapshot and sends only the
 * changed statuses through McpUpdateToolsStatusCommandService. The isClosing flag keeps that
 * diff-and-send from running twice for one close.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.service.McpFileService
import com.github.cyvotia.mcp.service.McpUpdateToolsStatusCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Controller for managing the MCP tools popup display and interactions.
 */
class MCPToolsPopupController(
    private val project: Project
) {
    /**
     * Both are replaced on every call to show; the edit-config callback reads popup when it runs,
     * so it cancels whichever popup is current.
     */
    private var view: McpToolsPopupComponent? = null
    private var popup: JBPopup? = null
    private val mcpToolsService = MCPToolsService.getInstance()

    // Track the initial tool statuses when popup opens
    private var initialToolStatuses: List<McpServerWithTools> = emptyList()
    /**
     * Set while handlePopupClose runs and cleared at its end, so a later popup can report its own
     * changes.
     */
    private var isClosing = false

    fun show(relativeTo: JComponent) {
        // Store the initial tool statuses when popup opens
        initialToolStatuses = mcpToolsService.mcpTools.value.map { server ->
            server.copy(
                tools = server.tools.map { tool ->
                    tool.copy(description = tool.description ?: "")
                }
            )
        }

        // Create the shared view
        view = McpToolsPopupComponent(
            mcpToolsService = mcpToolsService,
            onToolStatusChange = { serverName, toolName, isEnabled ->
                mcpToolsService.updateToolStatus(serverName, toolName, isEnabled)
            },
            onServerStatusChange = { serverName, isEnabled ->
                mcpToolsService.updateServerStatus(serverName, isEnabled)
            },
            onAddMoreToolsClick = {
                // Close the popup window
                popup?.cancel()

                val mcpFileService = McpFileService()
                mcpFileService.openFile()
            }
        )


        // Generate the common panel content
        val panel = view!!.createPopupPanel()

        // Get the ideal panel height from the panel's preferred size
        val idealPanelHeight = panel.preferredSize.height
        val maxPopupHeight = 600 // Maximum popup height

        // Set the panel's actual height, constrained by the max height.
        // The panel should be EXACTLY the size we want it to be.
        val actualPanelHeight = minOf(idealPanelHeight, maxPopupHeight)
        // Width is fixed at 500 and height is capped, e.g. a panel wanting 820 pixels gets 600,
        // while one wanting 300 keeps 300.
        panel.preferredSize = Dimension(500, actualPanelHeight)

        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(panel, null)
            .setShowShadow(true)
            .setFocusable(true)
            .setRequestFocus(true)
            .setResizable(false)
            .setMovable(false)
            .setCancelCallback {
                if (!isClosing) {
                    isClosing = true
                    handlePopupClose()
                }
                // Returning true always lets the popup close, whether or not any changes were
                // sent.
                true
            }
            .createPopup()

        // Calculate the center position of the main IDE window
        val root = SwingUtilities.getWindowAncestor(relativeTo)
        val screenLocation = root?.locationOnScreen ?: relativeTo.locationOnScreen
        val windowWidth = root?.width ?: relativeTo.width
        val windowHeight = root?.height ?: relativeTo.height

        // Use the preferred size of the popup's content component as the popup size.
        val popupWidth = panel.preferredSize.width
        // With a 1200x900 window and a 500x600 popup, the popup's top-left corner is shifted by
        // (350, 150) from the window's corner.
        val popupHeight = panel.preferredSize.height

        // Now, adjust the screenLocation point to center the popup
        screenLocation.translate((windowWidth - popupWidth) / 2, (windowHeight - popupHeight) / 2)
        // Pass the main IDE window as the anchor component
        val anchor = root ?: relativeTo
        popup?.showInScreenCoordinates(anchor, screenLocation)
    }

    /**
     * Handles popup close logic to avoid duplicate calls.
     */
    private fun handlePopupClose() {
        // Compares the live service state with the snapshot taken in show; an empty result sends
        // nothing.
        val changedTools = mcpToolsService.getChangedToolStatuses(initialToolStatuses)
        if (changedTools.isNotEmpty()) {
            val agentService = McpUpdateToolsStatusCommandService.getInstance()
            agentService.sendToolStatusUpdates(changedTools)
        }
        isClosing = false
    }

}
