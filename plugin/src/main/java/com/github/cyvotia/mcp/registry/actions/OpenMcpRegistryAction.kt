/*
 * Menu action that opens the MCP registry dialog, offered only while the organization-managed MCP
 * feature is enabled.
 */
package com.github.cyvotia.mcp.registry.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.featureflags.ManagedCopilotFeature
import com.github.cyvotia.featureflags.ManagedFeatureService
import com.github.cyvotia.mcp.registry.dialog.McpRegistryDialog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class OpenMcpRegistryAction : AnAction(
    "MCP Registry",
    "Browse and install MCP servers from the MCP registry",
    CopilotIcons.McpRegistry
), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update reads the feature service and edits the presentation on the UI thread.
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        // e.project can be null, for example when no project is open, and is handed to the dialog
        // as is.
        val dialog = McpRegistryDialog(project)
        dialog.show()
    }

    override fun update(e: AnActionEvent) {
        val isMcpEnabled = ManagedFeatureService.getInstance().isEnabled(ManagedCopilotFeature.MCP)
        // Hiding and disabling together means the action neither appears nor runs while MCP is
        // turned off.
        e.presentation.isEnabledAndVisible = isMcpEnabled
        if (!isMcpEnabled) {
            e.presentation.text = "MCP servers are disabled by your organization. Contact your admin to enable them to use MCP registry."
        } else {
            e.presentation.text = "MCP Registry"
        }
        super.update(e)
    }
}
