/*
 * Drives the MCP log through the UI from start to finish. It points user.home at a scratch folder
 * and saves an mcp.json with two servers: a working stdio server, and one whose main class does
 * not exist. It waits for the tools service to report the first with tools and the second in
 * error, then clicks the Log link in the tools dialog and checks the log tool window's server list
 * and output. Next it uninstalls the registry-backed server in the registry dialog and checks that
 * the list falls back to the other server with no EDT error logged. The finally block restores
 * user.home and the registry URL and closes the project.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.mcp.tools.dialog.MCPToolsPopupController
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogToolWindowFactory
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogView
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.google.gson.Gson
import com.intellij.idea.IdeHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JDialog

/** MCP logs: a server that fails shows its error in the tools dialog, whose Log link opens the MCP log (each server listed once; a removed one no more, the shown one uninstalled from the registry giving way to another) with the server's output. */
@org.junit.jupiter.api.Order(9)
class McpLogTest {
    @Test
    fun `the Log link of a failed server opens the MCP log with the server's output`() {
        val project = TestHost.openProject("mcp-log-project", showWindow = true)
        // Kept for the finally block: McpRegistryTest asserts that mcp.json is placed under
        // user.home, so redirecting it keeps this test's servers apart from other tests.
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createDirectories(TestHost.home.resolve("mcp-log-home")).toString())
        val settings = CopilotApplicationSettings.settings()
        // page.apply() below saves the registry URL into application settings, which outlive this
        // test, so the old value is put back afterwards.
        val oldUrl = settings.mcpRegistryUrl
        var registryDialog: JDialog? = null
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            // opened before any listed server has logged, the MCP log shows an empty view (no server chosen yet)
            TestHost.waitFor("the MCP log tool window") { TestHost.onEdt { ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID) != null } }
            // The content's disposer is checked to be the log view, showing the factory built its
            // view before any server produced output.
            val early = TestHost.onEdt { ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID)!!.also { it.show() } }
            assertTrue(TestHost.onEdt { early.contentManager.getContent(0)?.disposer is CopilotMCPLogView })
            // The running JVM's java binary and the test classpath let each server run as a
            // separate process; notes runs the top-level main() of McpToolsTest.kt.
            val java = File(System.getProperty("java.home"), "bin/java").path
            val classpath = System.getProperty("java.class.path")
            val notes = listOf("-cp", classpath, "com.github.cyvotia.McpToolsTestKt")
            // A class that is not on the classpath makes the JVM exit with status 1, which gives
            // the broken server its error status and its output.
            val broken = listOf("-cp", classpath, "com.github.cyvotia.NoSuchServer")
            // the notes server as installed from the MCP registry
            val registry = Files.writeString(TestHost.home.resolve("mcp-log-registry.json"), """{"servers": [{"name": "notes", "description": "Keeps notes", "version": "1.0.0",
                "_meta": {"io.modelcontextprotocol.registry/official": {"id": "id-notes", "published_at": "2025-01-01", "updated_at": "2025-01-01", "is_latest": true}}}]}""").toUri().toString()
            // A detached McpConfigurable: createComponent() must run before its fields exist, and
            // apply() then saves what was typed into them.
            val page = McpConfigurable()
            TestHost.onEdt {
                val fields = TestHost.components(page.createComponent())
                // The page's only text field is the registry URL; its first text area holds the
                // mcp.json text.
                fields.filterIsInstance<JBTextField>().single().text = registry
                // The x-metadata registry url and serverId id-notes tie "notes" to the single
                // registry entry, which is what later lets the registry dialog offer Uninstall for
                // it; "broken" carries no metadata.
                fields.filterIsInstance<JBTextArea>().first().text =
                    """{"servers": {"notes": {"command": ${Gson().toJson(java)}, "args": ${Gson().toJson(notes)},
                            "x-metadata": {"registry": {"url": "$registry", "serverId": "id-notes"}}},
                        "broken": {"command": ${Gson().toJson(java)}, "args": ${Gson().toJson(broken)}}}}"""
                page.apply()
            }
            // Both states are required in the same snapshot: notes with a non-empty tool list, and
            // broken with status "error" and an error text starting "Server exited".
            TestHost.waitFor("the notes server's tools and the broken server's error") {
                val servers = MCPToolsService.getInstance().mcpTools.value
                servers.any { it.name == "notes" && it.tools.isNotEmpty() } &&
                    servers.any { it.name == "broken" && it.status == "error" && it.error!!.startsWith("Server exited") }
            }

            // Posted with invokeLater rather than run in onEdt, so the test thread does not wait
            // on show(); waitForDialog then finds the dialog by its title.
            ApplicationManager.getApplication().invokeLater { MCPToolsPopupController(project).show() }
            val dialog = TestHost.waitForDialog("MCP Tools Configuration")
            TestHost.onEdt {
                // A JLabel has no doClick, so a single MOUSE_CLICKED event at (1, 1) is dispatched
                // straight to the first label reading "Log".
                val log = TestHost.components(dialog).filterIsInstance<JBLabel>().first { it.text == "Log" }
                log.dispatchEvent(MouseEvent(log, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false))
            }
            // The log tool window is looked up in the first open project, not necessarily the one
            // opened above.
            val logProject = ProjectManager.getInstance().openProjects.first()
            val toolWindow = TestHost.onEdt { ToolWindowManager.getInstance(logProject).getToolWindow(CopilotMCPLogToolWindowFactory.ID)!! }
            TestHost.waitFor("the MCP log shown and the dialog closed") { TestHost.onEdt { toolWindow.isVisible && !dialog.isShowing } }
            val view = TestHost.onEdt { toolWindow.contentManager.getContent(0)!!.disposer as CopilotMCPLogView }
            // The combo box items are copied out of its model so they can be checked for
            // duplicates.
            val servers = TestHost.onEdt { TestHost.components(view).filterIsInstance<ComboBox<*>>().single().let { box -> (0 until box.itemCount).map { box.getItemAt(it) } } }
            assertEquals(servers.distinct(), servers)
            // Selecting broken switches the view to that server's output, which fills in later, so
            // the text is polled until the JVM's complaint naming the missing class appears.
            TestHost.onEdt { TestHost.components(view).filterIsInstance<ComboBox<*>>().single().selectedItem = "broken" }
            TestHost.waitFor("the server's output in the log") {
                TestHost.onEdt { TestHost.components(view).filterIsInstance<JBTextArea>().single().text }
                    .contains("com.github.cyvotia.NoSuchServer")
            }
            // Besides the process output, the log also carries the plugin's own error line with
            // the exit code.
            assertTrue(TestHost.onEdt { TestHost.components(view).filterIsInstance<JBTextArea>().single().text }.contains("[error] Server exited with code 1"))

            // a server taken out of mcp.json leaves the list: the shown one, uninstalled in the registry dialog, gives way to the other without an error
            TestHost.onEdt { TestHost.components(view).filterIsInstance<ComboBox<*>>().single().selectedItem = "notes" }
            // The IDE log's length is recorded here so the final check looks only at text written
            // from this point on.
            val logged = TestHost.logText().length
            IdeHost.performAction(OpenMcpRegistryAction(), IdeHost.dataContext(project))
            registryDialog = TestHost.waitForDialog("MCP Registry")
            val table = TestHost.onEdt { TestHost.components(registryDialog).filterIsInstance<JBTable>().first() }
            // editCellAt(0, 2) puts row 0's action column into edit mode so its buttons become
            // real components; this is polled until the registry has loaded and marks notes as
            // installed.
            TestHost.waitFor("the notes server's Uninstall button") { TestHost.onEdt { table.editCellAt(0, 2) && TestHost.components(table.editorComponent).any { it is AbstractButton && it.text == "Uninstall" } } }
            // Uninstall removes notes from mcp.json, and the log view is expected to drop it from
            // its list.
            TestHost.onEdt { TestHost.components(table.editorComponent).filterIsInstance<AbstractButton>().first { it.text == "Uninstall" }.doClick() }
            // The list must become exactly broken, so notes is gone and nothing is listed twice.
            TestHost.waitFor("only the broken server listed") {
                TestHost.onEdt { TestHost.components(view).filterIsInstance<ComboBox<*>>().single().let { box -> (0 until box.itemCount).map { box.getItemAt(it) } } } == listOf("broken")
            }
            assertTrue(TestHost.onEdt { TestHost.components(view).filterIsInstance<JBTextArea>().single().text }.contains("com.github.cyvotia.NoSuchServer"))
            // substring(logged) restricts the check to log lines written after notes was selected,
            // covering the switch away from the server being shown.
            assertFalse(TestHost.logText().substring(logged).contains("Error in EDT task"))
        } finally {
            // Disposed only if the registry dialog was reached.
            registryDialog?.let { d -> TestHost.onEdt { d.dispose() } }
            settings.mcpRegistryUrl = oldUrl
            System.setProperty("user.home", oldHome)
            IdeHost.closeProject(project)
        }
    }
}
