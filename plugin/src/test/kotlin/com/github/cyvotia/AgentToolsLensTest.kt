package com.github.cyvotia

import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogToolWindowFactory
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogView
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.google.gson.Gson
import com.intellij.codeInsight.codeVision.HostCodeVisionPass
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.ListPopupImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JList
import javax.swing.SwingUtilities
import javax.swing.JDialog

/**
 * The "Configure Tools…" lens over an agent file's `tools:` opens the tools dialog for that agent: checking a
 * server's tool there writes the agent's tools back into the front matter, and the server's Stop / Start links stop
 * and start the server through the agent (the MCP log shows it); its More… menu offers the sampling models and, for a server
 * signed in through OAuth, Logout.
 */
@org.junit.jupiter.api.Order(171)
class AgentToolsLensTest {
    @Test
    fun `the Configure Tools lens writes checked tools into the front matter, and the dialog stops and starts a server`() {
        val project = TestHost.openProject("agent-tools-lens-project", showWindow = true)
        val signedIn = TestHost.signInIfNeeded(project)
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createDirectories(TestHost.home.resolve("agent-tools-lens-home")).toString())
        var dialog: JDialog? = null
        try {
            val file = AgentFileTest.writeAgentFile(project, "reviewer", "---\ndescription: 'Reviews the work'\ntools: ['notes/read_note']\n---\nReview the work.")
            AgentFileTest.waitForModelsAndMode(project, "reviewer")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val args = listOf("-cp", System.getProperty("java.class.path"), "com.github.cyvotia.McpToolsTestKt")
            val page = McpConfigurable()
            TestHost.onEdt {
                TestHost.components(page.createComponent()).filterIsInstance<JBTextArea>().first().text =
                    """{"servers": {"notes": {"command": ${Gson().toJson(java)}, "args": ${Gson().toJson(args)}, "oauth": {"authLabel": "Notes Account"}}}}"""
                page.apply()
            }
            TestHost.answerDialog("wants to authenticate to Notes Account", "Allow")
            TestHost.waitFor("the notes server running") { status() == "running" }
            val editor = TestHost.openInEditor(project, file)
            // All of a server's tools listed as server/* are known: only the unknown tool is underlined.
            val wildcard = TestHost.openInEditor(project, AgentFileTest.writeAgentFile(project, "notetaker", "---\ndescription: 'Takes notes'\ntools: ['notes/*', 'nosuch/tool']\n---\nTake notes."))
            // The annotator keeps the known tools for a minute, so a set taken before the server ran may still be in use.
            TestHost.waitFor("only the unknown tool underlined", 70_000) { AgentFileTest.messages(wildcard) == listOf("Unknown tool: 'nosuch/tool'.") }

            dialog = openToolsDialog(editor)
            TestHost.onEdt {
                val row = TestHost.components(dialog!!).filterIsInstance<JBLabel>().first { it.text == "write_note" }.parent
                TestHost.components(row).filterIsInstance<JBCheckBox>().single().doClick()
                TestHost.components(dialog!!).filterIsInstance<AbstractButton>().first { it.text == "Apply" }.doClick()
            }
            val written = "tools: ['notes/read_note', 'notes/write_note']"
            TestHost.waitFor("the checked tool written into the front matter") { Files.readString(file).lines()[2] == written }
            TestHost.waitFor("the editor showing the new tools") { TestHost.onEdt { editor.document.text }.lines()[2] == written }

            dialog = openToolsDialog(editor)
            click(dialog, "Stop")
            TestHost.waitFor("the notes server stopped") { status() == "stopped" }
            click(dialog, "Start")
            TestHost.waitFor("the notes server running again") { status() == "running" }
            // the MCP log window, opened from its stripe button, shows the server's stop
            TestHost.waitFor("the MCP log window") { TestHost.onEdt { ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID) } != null }
            val logWindow = TestHost.onEdt { ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID)!!.also { it.show() } }
            TestHost.waitFor("the MCP log view") { TestHost.onEdt { logWindow.contentManager.getContent(0) } != null }
            val view = TestHost.onEdt { logWindow.contentManager.getContent(0)!!.disposer as CopilotMCPLogView }
            TestHost.onEdt { TestHost.components(view).filterIsInstance<ComboBox<*>>().single().selectedItem = "notes" }
            TestHost.waitFor("the stop in the MCP log") {
                TestHost.onEdt { TestHost.components(view).filterIsInstance<JBTextArea>().single().text }.contains("Server stopped")
            }
            assertEquals(written, Files.readString(file).lines()[2])

            // More… offers the agent-mode models for sampling (not the completions-only one) and, signed in through OAuth, Logout.
            chooseMore(dialog, "Config Model Access")
            val access = TestHost.waitForDialog("Configure Model Access")
            val models = TestHost.onEdt { TestHost.components(access).filterIsInstance<JBCheckBox>().map { it.text } }
            TestHost.onEdt { access.dispose() }
            assertTrue("Stand-in Mini" in models && "Stand-in Completions" !in models, models.toString())
            chooseMore(dialog, "Logout(")
            TestHost.waitFor("the notes server signed out and stopped") {
                MCPToolsService.getInstance().mcpTools.value.first { it.name == "notes" }.let { it.status == "stopped" && it.authInfo == null }
            }
        } finally {
            dialog?.let { d -> TestHost.onEdt { d.dispose() } }
            System.setProperty("user.home", oldHome)
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    private fun status() = MCPToolsService.getInstance().mcpTools.value.firstOrNull { it.name == "notes" }?.status

    /** Clicks the editor's "Configure Tools…" lens, as a user does, and gives the dialog it opens. */
    private fun openToolsDialog(editor: Editor): JDialog {
        TestHost.waitFor("the Configure Tools lens") { TestHost.onEdt { HostCodeVisionPass.lenses(editor).any { it.renderer.toString() == "Configure Tools…" } } }
        TestHost.onEdt {
            val bounds = HostCodeVisionPass.lenses(editor).first().bounds!!
            val c = editor.contentComponent
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, bounds.centerX.toInt(), bounds.centerY.toInt(), 1, false))
        }
        return TestHost.waitForDialog("Configure Tools")
    }

    /**
     * Clicks the server's More… link and the entry starting with [entry] in the menu it opens; clicks More… again while
     * no menu is open (one can close at once as the focus comes back from a closed dialog), as a user does.
     */
    private fun chooseMore(dialog: JDialog, entry: String) {
        var list: JList<*>? = null
        TestHost.waitFor("the More menu") {
            click(dialog, "More...")
            list = TestHost.onEdt { AbstractPopup.getOpenPopups().filterIsInstance<ListPopupImpl>().firstOrNull()?.list }
            list != null
        }
        SwingUtilities.invokeLater {
            val i = (0 until list!!.model.size).first { list!!.model.getElementAt(it).toString().startsWith(entry) }
            val cell = list!!.getCellBounds(i, i)
            list!!.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, cell.centerX.toInt(), cell.centerY.toInt(), 1, false))
        }
    }

    /** Clicks the link [text] of the dialog once it shows. */
    private fun click(dialog: JDialog, text: String) {
        var link: Component? = null
        TestHost.waitFor("the $text link") {
            link = TestHost.onEdt { TestHost.components(dialog).filterIsInstance<JBLabel>().firstOrNull { it.text == text && it.isShowing } }
            link != null
        }
        TestHost.onEdt { link!!.dispatchEvent(MouseEvent(link!!, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)) }
    }
}
