/*
 * Builds a read-only details dialog for one registry server. Installation options are fetched from
 * the registry service once, while the dialog is constructed, and only when an install callback is
 * given. Each option becomes its own button, and that button closes the dialog before handing its
 * option to the callback. The OK button is always present.
 */
package com.github.cyvotia.mcp.registry.dialog

import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail
import com.github.cyvotia.mcp.registry.service.InstallationOption
import com.github.cyvotia.mcp.registry.service.McpRegistryService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Shows one registry server: name, version, description and its installation options. With [onInstallCallback]
 * each option gets an Install button that closes the dialog and hands the option over.
 */
class McpServerDetailsDialog(
    project: Project?,
    private val server: McpRegistryServerDetail,
    private val onInstallCallback: ((InstallationOption?) -> Unit)?,
) : DialogWrapper(project) {
    /**
     * Without a callback this list stays empty, so no Install buttons appear and the registry
     * service is never asked.
     */
    private val options: List<InstallationOption> =
        if (onInstallCallback != null) McpRegistryService.getInstance().getAllInstallationOptions(server) else emptyList()

    init {
        title = server.name
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout(0, 8))
        panel.border = JBUI.Borders.empty(8)
        val header = JPanel()
        header.layout = BoxLayout(header, BoxLayout.Y_AXIS)
        header.add(JBLabel("<html><b>${server.name}</b></html>"))
        server.version?.let { header.add(JBLabel("Version: $it")) }
        panel.add(header, BorderLayout.NORTH)
        val text = buildString {
            appendLine(server.description)
            // A line break comes before each remote and each package. A null remotes or packages
            // list adds nothing.
            server.remotes?.forEach { appendLine().append("Remote (").append(it.transportType).append("): ").append(it.url) }
            server.packages?.forEach { appendLine().append("Package (").append(it.registryType).append("): ").append(it.identifier).append(' ').append(it.version) }
        }
        // Read-only and word-wrapped, so a long description fits inside the fixed 520 by 240
        // scroll area.
        val area = JTextArea(text).apply { isEditable = false; lineWrap = true; wrapStyleWord = true }
        panel.add(JBScrollPane(area).apply { preferredSize = Dimension(520, 240) }, BorderLayout.CENTER)
        return panel
    }

    override fun createActions(): Array<Action> {
        val install = options.map { option ->
            object : DialogWrapperAction(if (options.size > 1) "Install: ${option.displayName}" else "Install") {
                override fun doAction(e: ActionEvent) {
                    // Closing first means the callback runs after this dialog has already exited
                    // with the OK code.
                    close(OK_EXIT_CODE)
                    onInstallCallback?.invoke(option)
                }
            }
        }
        // Install buttons come first and OK last, in the order the registry service returned the
        // options.
        return (install + okAction).toTypedArray()
    }
}
