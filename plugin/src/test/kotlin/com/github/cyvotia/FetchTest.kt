/*
 * Checks that the plugin fetches the agent's MCP registry over plain http. A JDK `HttpServer` on
 * loopback (port 0, chosen by the OS) serves a two-server registry and records each request. The
 * plugin's registry URL is pointed at it, and `OpenMcpRegistryAction` opens the dialog whose table
 * must list both servers. The second test takes a port from a server that is started and stopped
 * at once, so nothing listens there, and waits for the failure text. Both tests save the old
 * registry URL and set it back in `finally`.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.IdeHost
import com.intellij.ui.table.JBTable
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JDialog
import javax.swing.JLabel

/** Fetch through the IDE: the agent reads an http MCP registry by asking the plugin to fetch it (`copilot/fetch`). */
@org.junit.jupiter.api.Order(32)
class FetchTest {
    @Test
    fun `the agent fetches an http registry through the IDE and the registry dialog lists its servers`() {
        // Written from the server's handler thread and read by the test thread, so a thread-safe
        // list is used.
        val requests = CopyOnWriteArrayList<String>()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Builds `{"servers": [...]}` with one entry per name, joined by commas;
        // `io.example/weather` is the second entry, with id `id-io.example/weather`.
        val registry = """{"servers": [""" + listOf("io.example/files", "io.example/weather").joinToString(",") { name ->
            """{"name": "$name", "description": "Served over http", "version": "1.0.0",
                "_meta": {"io.modelcontextprotocol.registry/official": {"id": "id-$name", "is_latest": true}}}"""
        } + "]}"
        http.createContext("/registry.json") { exchange ->
            requests += exchange.requestMethod + " " + exchange.requestURI
            val body = registry.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            // The length is the UTF-8 byte count, not the string length, so the declared size
            // matches what is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        val project = TestHost.openProject("fetch-project", showWindow = true)
        val settings = CopilotApplicationSettings.settings()
        val oldUrl = settings.mcpRegistryUrl
        // `localhost` with the port the server actually bound; the server listens on the loopback
        // address.
        settings.mcpRegistryUrl = "http://localhost:${http.address.port}/registry.json"
        var dialog: JDialog? = null
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            IdeHost.performAction(OpenMcpRegistryAction(), IdeHost.dataContext(project))
            dialog = TestHost.waitForDialog("MCP Registry")
            val table = TestHost.onEdt { TestHost.components(dialog!!).filterIsInstance<JBTable>().first() }
            // Two rows, one per served entry.
            TestHost.waitFor("the two servers listed") { TestHost.onEdt { table.rowCount } == 2 }
            // Row 1, column 0 holds the name of the second entry served.
            assertEquals("io.example/weather", TestHost.onEdt { table.getValueAt(1, 0) })
            // Each record is method plus path, so the first request must be a GET of the registry
            // path.
            assertEquals("GET /registry.json", requests.first())
        } finally {
            // The dialog stays null when it never appeared; otherwise it is disposed on the EDT.
            dialog?.let { d -> TestHost.onEdt { d.dispose() } }
            settings.mcpRegistryUrl = oldUrl
            IdeHost.closeProject(project)
            http.stop(0)
        }
    }

    @Test
    fun `a registry the IDE cannot reach shows the failure instead of loading forever`() {
        // Started only to obtain a free port, then stopped at once, so a connection to that port
        // is refused.
        val closed = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { it.start() }
        val port = closed.address.port
        closed.stop(0)
        val project = TestHost.openProject("fetch-unreachable", showWindow = true)
        val settings = CopilotApplicationSettings.settings()
        val oldUrl = settings.mcpRegistryUrl
        settings.mcpRegistryUrl = "http://localhost:$port/registry.json"
        var dialog: JDialog? = null
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            IdeHost.performAction(OpenMcpRegistryAction(), IdeHost.dataContext(project))
            dialog = TestHost.waitForDialog("MCP Registry")
            // Allows 10 000 ms for the failed fetch to reach the dialog.
            TestHost.waitFor("the failure in the registry dialog", timeoutMs = 10_000) {
                TestHost.onEdt {
                    // `orEmpty` covers labels with no text.
                    TestHost.components(dialog!!).filterIsInstance<JLabel>().any { it.text.orEmpty().contains("Failed to load MCP registry") }
                }
            }
        } finally {
            dialog?.let { d -> TestHost.onEdt { d.dispose() } }
            settings.mcpRegistryUrl = oldUrl
            IdeHost.closeProject(project)
        }
    }
}
