package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.updateToolsStatus
import com.github.cyvotia.mcp.agent.rpc.command.MCPUpdateToolsStatusCommand
import com.github.cyvotia.mcp.tools.dialog.MCPToolsPopupController
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.service.McpToolsStoreService
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.idea.IdeHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JDialog

/**
 * MCP tools: a stdio server named in mcp.json (the MCP settings page) is run by the agent, and its tools reach the
 * plugin's tools list; turning a tool off in the tools dialog sends its status to the agent and keeps it for a restarted agent.
 */
@org.junit.jupiter.api.Order(8)
class McpToolsTest {
    @Test
    fun `the server of mcp_json lists its tools, and a tool turned off in the tools dialog goes to the agent and is kept`() {
        val project = TestHost.openProject("mcp-tools-project", showWindow = true)
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createDirectories(TestHost.home.resolve("mcp-tools-home")).toString())
        var dialog: JDialog? = null
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            val java = File(System.getProperty("java.home"), "bin/java").path
            val args = listOf("-cp", System.getProperty("java.class.path"), "com.github.cyvotia.McpToolsTestKt")
            val page = McpConfigurable()
            TestHost.onEdt {
                TestHost.components(page.createComponent()).filterIsInstance<JBTextArea>().first().text =
                    """{"servers": {"notes": {"type": "stdio", "command": ${Gson().toJson(java)}, "args": ${Gson().toJson(args)}}}}"""
                page.apply()
            }
            val tools = MCPToolsService.getInstance()
            TestHost.waitFor("the notes server's tools") {
                tools.mcpTools.value.any { s -> s.name == "notes" && s.status == "running" && s.tools.map { it.name } == listOf("read_note", "write_note") }
            }

            ApplicationManager.getApplication().invokeLater { MCPToolsPopupController(project).show() }
            dialog = TestHost.waitForDialog("MCP Tools Configuration")
            TestHost.onEdt {
                val row = TestHost.components(dialog!!).filterIsInstance<JBLabel>().first { it.text == "write_note" }.parent
                TestHost.components(row).filterIsInstance<JBCheckBox>().single().doClick()
                TestHost.components(dialog!!).filterIsInstance<AbstractButton>().first { it.text == "Apply" }.doClick()
            }

            TestHost.waitFor("write_note off in the agent") { agentTools() == mapOf("read_note" to true, "write_note" to false) }
            TestHost.waitFor("write_note off in the plugin's tool list") { tools.mcpTools.value.first { it.name == "notes" }.tools.map { it.isEnabled } == listOf(true, false) }
            ApplicationManager.getApplication().saveSettings()
            val stored = Files.walk(Paths.get(PathManager.getConfigPath())).use { paths -> paths.filter { it.fileName.toString() == "McpToolsStoreService.xml" }.findFirst().get() }
            assertTrue(Files.readString(stored).contains("write_note"))
            assertEquals(listOf("write_note" to false), McpToolsStoreService.instance.getServers().first { it.name == "notes" }.tools.map { it.name to it.isEnabled })

            // a restarted agent gets the kept statuses with its first tools list
            val agent = ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("agentstub.MainKt") }.findFirst().get()
            agent.destroyForcibly()
            TestHost.waitFor("the restarted agent's notes server with write_note off") {
                CopilotAgentProcessService.getInstance().isRunning && agent.isAlive.not() &&
                    runCatching { agentTools() }.getOrNull() == mapOf("read_note" to true, "write_note" to false)
            }
        } finally {
            dialog?.let { d -> TestHost.onEdt { d.dispose() } }
            System.setProperty("user.home", oldHome)
            IdeHost.closeProject(project)
        }
    }

    /** The notes server's tools and their status as the agent keeps them. */
    private fun agentTools(): Map<String, Boolean> {
        val servers = CopilotAgentProcessService.getInstance().updateToolsStatus(MCPUpdateToolsStatusCommand(emptyList())).blockingGet(10, TimeUnit.SECONDS)
        val notes = JsonRPC.gson.toJsonTree(servers).asJsonArray.map { it.asJsonObject }.first { it.get("name").asString == "notes" }
        return notes.getAsJsonArray("tools").map { it.asJsonObject }.associate { it.get("name").asString to it.get("enabled").asBoolean }
    }
}

/** A tiny MCP server over stdio (one JSON-RPC message a line) with two note tools; the test's mcp.json runs it. */
fun main() {
    System.err.println("notes server ready")
    generateSequence(::readLine).forEach { line ->
        val message = JsonParser.parseString(line).asJsonObject
        val id = message.get("id") ?: return@forEach
        val result = when (message.get("method").asString) {
            "initialize" -> """{"protocolVersion": "2025-06-18", "capabilities": {"tools": {}}, "serverInfo": {"name": "notes", "version": "1"}}"""
            "tools/list" -> """{"tools": [{"name": "read_note", "description": "Reads a note", "inputSchema": {"type": "object"}},
                {"name": "write_note", "description": "Writes a note", "inputSchema": {"type": "object"}}]}""".replace("\n", "")
            else -> null
        }
        println(if (result != null) """{"jsonrpc": "2.0", "id": $id, "result": $result}""" else """{"jsonrpc": "2.0", "id": $id, "error": {"code": -32601, "message": "no such method"}}""")
        System.out.flush()
    }
}
