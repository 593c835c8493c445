/*
 * Drives the Customizations settings page through two flows. In the first, its first Workspace
 * button creates .github/copilot-instructions.md and opens it. In the second, the chat mode box's
 * create entry opens the page, and its last Workspace button makes a named custom agent under
 * .github/agents. workspaceButtons waits for a showing Settings dialog and returns its showing
 * Workspace buttons in component order. closeSettings presses Cancel in any Settings dialog still
 * showing, and both tests call it in finally before closing the project.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.settings.customization.CustomizationConfigurable
import com.intellij.idea.IdeHost
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * Customization files: the Workspace button of the Customizations settings page creates the instructions file, opens
 * it and the agent is told of it; the chat mode box's create entry opens that page, whose Chat Agents button makes a
 * custom agent that the box lists.
 */
@org.junit.jupiter.api.Order(5)
class CustomizationTest {
    @Test
    fun `Workspace button creates the project's instructions file and opens it in the editor`() {
        val project = TestHost.openProject("customization-project", showWindow = true)
        val expected = Path.of(project.basePath!!, ".github", "copilot-instructions.md")
        try {
            // The agent must already watch this project before the file is created, because the
            // test later expects the agent to log that creation.
            TestHost.waitFor("the agent to watch the project's files") { TestHost.logText().contains(Regex("watching \\d+ files in \\S*customization-project")) }
            // Posted with invokeLater so this thread goes on while the dialog shows;
            // workspaceButtons then waits for the page.
            SwingUtilities.invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project, CustomizationConfigurable::class.java) }
            TestHost.onEdt { workspaceButtons().first().doClick() }

            TestHost.waitFor("the instructions file") { Files.exists(expected) }
            val opened = TestHost.onEdt { FileEditorManager.getInstance(project).selectedFiles.map { it.path } }
            // Exactly one file is selected in the editor: the new instructions file.
            assertEquals(listOf(expected.toString()), opened)
            // made in a new folder, it reaches the agent as created at once
            TestHost.waitFor("the agent's note of the new file") { TestHost.logText().contains("watched file created: copilot-instructions.md") }
        } finally {
            closeSettings()
            IdeHost.closeProject(project)
        }
    }

    @Test
    fun `the mode box's create entry makes a custom agent file, opens it, and the box lists the agent`() {
        val project = TestHost.openProject("customization-agent-project", showWindow = true)
        val expected = Path.of(project.basePath!!, ".github", "agents", "helper.agent.md")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            // The mode box is built only after the custom agent flag is on.
            TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.isCustomAgentEnabled() }
            // A fresh combo box from ChatModeService that is never added to a window; its items
            // are read straight from it.
            val combo = TestHost.onEdt { project.service<ChatModeService>().createComboBox() }
            fun items() = TestHost.onEdt { (0 until combo.itemCount).map { combo.getItemAt(it) } }
            TestHost.waitFor("the create entry") { items().any { it is ChatModeItem.Action } }
            // Posted with invokeLater, like the dialog in the first test, so this thread can go on
            // to find the page; single fails if there is more than one create entry.
            SwingUtilities.invokeLater { combo.selectedItem = items().filterIsInstance<ChatModeItem.Action>().single() }
            // The last Workspace button is taken to be the Chat Agents one, which relies on the
            // page's top-to-bottom order.
            val chatAgents = workspaceButtons().last()
            SwingUtilities.invokeLater { chatAgents.doClick() }
            // The name typed below, helper, gives helper.agent.md under .github/agents, the
            // expected path.
            val name = TestHost.waitForDialog("New Custom Agent")
            TestHost.onEdt {
                TestHost.components(name).filterIsInstance<JTextField>().single().text = "helper"
                TestHost.components(name).filterIsInstance<AbstractButton>().first { it.text == "OK" }.doClick()
            }

            // Passes once that agent file is the only selected file.
            TestHost.waitFor("the agent file opened") { TestHost.onEdt { FileEditorManager.getInstance(project).selectedFiles.map { it.path } } == listOf(expected.toString()) }
            TestHost.waitFor("the custom agent in the mode box") { items().filterIsInstance<ChatModeItem.Mode>().any { it.mode.name == "helper" } }
        } finally {
            closeSettings()
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    /** The Workspace buttons of the shown Customizations settings page, top to bottom. */
    private fun workspaceButtons(): List<AbstractButton> {
        // Holds the result of the last check, because the waitFor condition can only return a
        // Boolean.
        var buttons = emptyList<AbstractButton>()
        TestHost.waitFor("the settings page with its Workspace buttons") {
            buttons = TestHost.onEdt {
                // Matches Settings dialogs by title and keeps only buttons that are showing.
                Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing && it.title == "Settings" }
                    .flatMap { TestHost.components(it) }.filterIsInstance<AbstractButton>().filter { it.isShowing && it.text == "Workspace" }
            }
            buttons.isNotEmpty()
        }
        return buttons
    }

    private fun closeSettings() = TestHost.onEdt {
        // Clicks Cancel in every showing Settings dialog; with none showing, it does nothing.
        Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing && it.title == "Settings" }
            .flatMap { TestHost.components(it) }.filterIsInstance<AbstractButton>().filter { it.text == "Cancel" }.forEach { it.doClick() }
    }
}
