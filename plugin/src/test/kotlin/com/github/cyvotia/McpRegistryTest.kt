/*
 * Checks the MCP registry flow against a registry JSON file read through a file URI. First, the
 * settings dialog's MCP Servers page must show its Tool Auto-approve button fully in view. Then
 * the registry URL is saved through a detached McpConfigurable, and the registry dialog opened by
 * its action must list all three servers, narrow them to one on search, and lay out the row
 * buttons without clipping. Clicking Install must write the remote server into the mcp.json under
 * the redirected user.home with type http, its URL and its registry id, and the tools service must
 * then report it.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.google.gson.JsonParser
import com.intellij.idea.IdeHost
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.SwingUtilities

/** MCP registry: the MCP Servers page shows its Tool Auto-approve button; with the registry URL set on that page, the registry dialog lists the servers of the registry, searches them, and installs one into mcp.json, which reaches the agent at once. */
@org.junit.jupiter.api.Order(6)
class McpRegistryTest {
    /**
     * Builds one registry entry. extra is spliced in raw before _meta, so it must be a well-formed
     * JSON member such as packages or remotes. The id is id-<name>; for example io.example/weather
     * gives id-io.example/weather, which is checked after Install.
     */
    private fun server(name: String, description: String, extra: String) =
        """{"name": "$name", "description": "$description", "version": "1.0.0", $extra,
            "_meta": {"io.modelcontextprotocol.registry/official": {"id": "id-$name", "published_at": "2025-01-01", "updated_at": "2025-01-01", "is_latest": true}}}"""

    @Test
    fun `the registry dialog lists and searches the registry and Install adds the server to mcp_json`() {
        val project = TestHost.openProject("mcp-registry-project", showWindow = true)
        val home = Files.createDirectories(TestHost.home.resolve("user-home"))
        // Two package servers and one remote server, so the search text "weather" matches exactly
        // one row.
        val registry = Files.writeString(TestHost.home.resolve("registry.json"), """{"servers": [
            ${server("io.example/files", "Reads and writes files", """"packages": [{"registry_type": "npm", "identifier": "@example/files", "version": "2.1.0"}]""")},
            ${server("io.example/weather", "Weather forecasts", """"remotes": [{"transport_type": "streamable-http", "url": "https://weather.example/mcp"}]""")},
            ${server("io.example/notes", "Keeps notes", """"packages": [{"registry_type": "pypi", "identifier": "example-notes", "version": "0.3"}]""")}
        ]}""")
        val settings = CopilotApplicationSettings.settings()
        val oldUrl = settings.mcpRegistryUrl
        val oldHome = System.getProperty("user.home")
        // Redirected so that Install writes mcp.json under this test's folder, as checked further
        // down.
        System.setProperty("user.home", home.toString())
        var dialog: JDialog? = null
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            // The MCP Servers page (its mcp.json has a long line) shows its Tool Auto-approve button in view.
            SwingUtilities.invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project, McpConfigurable::class.java) }
            val settingsDialog = TestHost.waitForDialog("Settings")
            var approve: AbstractButton? = null
            TestHost.waitFor("the Tool Auto-approve button") {
                // Only a button that is actually showing counts, and it is polled until the page
                // has been built.
                approve = TestHost.onEdt { TestHost.components(settingsDialog).filterIsInstance<AbstractButton>().firstOrNull { it.text == "Tool Auto-approve..." && it.isShowing } }
                approve != null
            }
            // visibleRect equals the full size only when no part of the button is clipped by a
            // scroll pane or the dialog edge.
            TestHost.onEdt { assertEquals(approve!!.size, approve!!.visibleRect.size, "Tool Auto-approve is out of view") }
            // Cancel closes the settings dialog without saving anything.
            TestHost.onEdt { TestHost.components(settingsDialog).filterIsInstance<AbstractButton>().first { it.text == "Cancel" }.doClick() }
            val page = McpConfigurable()
            TestHost.onEdt {
                // The page's only text field is the registry URL; a file URI lets the dialog read
                // the JSON written above.
                TestHost.components(page.createComponent()).filterIsInstance<JBTextField>().single().text = registry.toUri().toString()
                page.apply()
            }
            IdeHost.performAction(OpenMcpRegistryAction(), IdeHost.dataContext(project))
            dialog = TestHost.waitForDialog("MCP Registry")
            val table = TestHost.onEdt { TestHost.components(dialog!!).filterIsInstance<JBTable>().first() }
            // The registry loads asynchronously, so the row count is polled until all three
            // servers are listed.
            TestHost.waitFor("the three servers listed") { TestHost.onEdt { table.rowCount } == 3 }

            TestHost.onEdt {
                val search = TestHost.components(dialog!!).filterIsInstance<JBTextField>().first()
                search.text = "weather"
                // postActionEvent fires the field's action listeners the way Enter would, which
                // starts the search.
                search.postActionEvent()
            }
            TestHost.waitFor("only the weather server") { TestHost.onEdt { table.rowCount == 1 && table.getValueAt(0, 0) == "io.example/weather" } }

            TestHost.onEdt {
                // Editing column 2 turns the row's button panel into a live editor component, and
                // doLayout gives its children bounds before they are measured.
                table.editCellAt(0, 2)
                val cell = table.editorComponent.apply { doLayout() }
                val install = TestHost.components(cell).filterIsInstance<AbstractButton>().first { it.text == "Install" }
                // The dialog opens at the size it asks for, so the Install button sits within its row, beside Details.
                org.junit.jupiter.api.Assertions.assertTrue(cell.bounds.contains(SwingUtilities.convertRectangle(install.parent, install.bounds, table)), "Install is cut off")
                // Each button is as wide as its label needs, so none reads "Det...".
                TestHost.components(cell).filterIsInstance<AbstractButton>().forEach { org.junit.jupiter.api.Assertions.assertTrue(it.ui.getPreferredSize(it).width <= it.width, "${it.text} is cut short") }
                // Install takes the server's remotes entry and writes it into mcp.json.
                install.doClick()
            }
            val configFile = McpConfigurationService.getInstance().getConfigFile().toPath()
            // Confirms the config file lies under the redirected home, so the real user folder is
            // left untouched.
            org.junit.jupiter.api.Assertions.assertTrue(configFile.startsWith(home))
            // Polled because the file is written after the click returns.
            TestHost.waitFor("the server in mcp.json") { Files.readString(configFile).contains("weather.example") }
            val servers = JsonParser.parseString(Files.readString(configFile))
                .asJsonObject.getAsJsonObject("servers")
            val weather = servers.getAsJsonObject("io.example/weather")
            // The registry's streamable-http transport is stored as type "http".
            assertEquals("http", weather.get("type").asString)
            assertEquals("https://weather.example/mcp", weather.get("url").asString)
            assertEquals("id-io.example/weather", weather.getAsJsonObject("x-metadata").getAsJsonObject("registry").get("serverId").asString)
            // The agent reports the new server without a restart, so the change reaches it at
            // once.
            TestHost.waitFor("the installed server reported by the agent") { MCPToolsService.getInstance().mcpTools.value.any { it.name == "io.example/weather" } }
        } finally {
            dialog?.let { d -> TestHost.onEdt { d.dispose() } }
            settings.mcpRegistryUrl = oldUrl
            System.setProperty("user.home", oldHome)
            IdeHost.closeProject(project)
        }
    }
}
