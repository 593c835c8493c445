/*
 * Shows the stored runtime log lines of one MCP server in a read-only text area, with the server
 * chosen in a combo box. The nested Logs listener gathers lines from every server into the shared
 * logs map. Each view reads that map and rebuilds its combo box and text on the EDT whenever log
 * lines arrive or the reported server list changes. Disposing the view drops its bus connection
 * and stops its flow collector.
 */
package com.github.cyvotia.mcp.tools.toolWindow

import com.github.cyvotia.lang.agent.McpRuntimeLogsListener
import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import java.awt.BorderLayout
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultComboBoxModel
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The MCP log tool window's content: the log lines of one MCP server, chosen in a list of the servers the agent reports. */
class CopilotMCPLogView : JPanel(BorderLayout()), Disposable {
    private val servers = DefaultComboBoxModel<String>()
    private val serverBox = ComboBox(servers)
    private val text = JBTextArea().apply { isEditable = false }
    /**
     * Runs only the mcpTools collector and is cancelled in dispose.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        add(serverBox, BorderLayout.NORTH)
        add(JBScrollPane(text), BorderLayout.CENTER)
        serverBox.addActionListener { showLog() }
        // connect(this) ties the subscription to the view, so it ends when the view is disposed.
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(McpRuntimeLogsListener.TOPIC, object : McpRuntimeLogsListener {
            override fun onReceivedRuntimeLogs(notification: RuntimeLogsNotification) {
                ApplicationManager.getApplication().invokeLater { refresh() }
            }
        })
        // collect on a StateFlow first delivers its current value, so this also fires once at
        // start. refresh touches Swing models, hence invokeLater.
        scope.launch { MCPToolsService.getInstance().mcpTools.collect { ApplicationManager.getApplication().invokeLater { refresh() } } }
        refresh()
    }

    fun selectServer(serverName: String) {
        refresh()
        serverBox.selectedItem = serverName
    }

    private fun refresh() {
        val reported = MCPToolsService.getInstance().mcpTools.value.map { it.name }
        // Lists a server only if it has logged lines and is still reported. New names are visited
        // in sorted order but go to the end, after those already listed.
        logs.keys.sorted().forEach { if (servers.getIndexOf(it) < 0 && it in reported) servers.addElement(it) }
        (0 until servers.size).map { servers.getElementAt(it) }.filter { it !in reported }.forEach { servers.removeElement(it) }
        showLog()
    }

    /** Shows the chosen server's lines; removing the chosen server chooses another, which calls this while [refresh] runs. */
    private fun showLog() {
        val selected = serverBox.selectedItem as? String
        text.text = selected?.let { logs[it] }?.joinToString("") { "${it.time} [${it.level}] ${it.message}\n" } ?: ""
    }

    override fun dispose() {
        scope.cancel()
    }

    /** Keeps every server's log lines from the start, for the views opened later. */
    class Logs : McpRuntimeLogsListener {
        override fun onReceivedRuntimeLogs(notification: RuntimeLogsNotification) {
            logs.computeIfAbsent(notification.server) { CopyOnWriteArrayList() }.add(notification)
        }
    }

    companion object {
        private val logs = ConcurrentHashMap<String, MutableList<RuntimeLogsNotification>>()
    }
}
