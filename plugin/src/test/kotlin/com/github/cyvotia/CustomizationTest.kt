package com.github.cyvotia

import com.github.cyvotia.settings.customInstructions.CopilotInstructionsConfigurable
import com.intellij.idea.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.SwingUtilities

/** Customization files: the Workspace button of the instructions settings page creates the file and opens it. */
@org.junit.jupiter.api.Order(5)
class CustomizationTest {
    @Test
    fun `Workspace button creates the project's instructions file and opens it in the editor`() {
        val project = TestHost.openProject("customization-project", showWindow = true)
        val expected = Path.of(project.basePath!!, ".github", "copilot-instructions.md")
        try {
            SwingUtilities.invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project, CopilotInstructionsConfigurable::class.java) }
            var workspace: AbstractButton? = null
            TestHost.waitFor("the settings page with its Workspace button") {
                workspace = TestHost.onEdt {
                    Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing && it.title == "Settings" }
                        .flatMap { TestHost.components(it) }.filterIsInstance<AbstractButton>().firstOrNull { it.text == "Workspace" }
                }
                workspace != null
            }
            TestHost.onEdt { workspace!!.doClick() }

            TestHost.waitFor("the instructions file") { Files.exists(expected) }
            val opened = TestHost.onEdt { FileEditorManager.getInstance(project).selectedFiles.map { it.path } }
            assertEquals(listOf(expected.toString()), opened)
        } finally {
            TestHost.onEdt {
                Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing && it.title == "Settings" }
                    .flatMap { TestHost.components(it) }.filterIsInstance<AbstractButton>().filter { it.text == "Cancel" }.forEach { it.doClick() }
            }
            IdeHost.closeProject(project)
        }
    }
}
