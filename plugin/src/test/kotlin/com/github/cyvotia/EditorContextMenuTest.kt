package com.github.cyvotia

import com.github.cyvotia.agent.window.CopilotAgentToolWindowFactory
import com.github.cyvotia.context.references.components.FileReferenceComponent
import com.github.cyvotia.context.references.components.SelectionReferenceComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/**
 * A right click on the editor's selection: its menu's "Add Selection to Chat" puts the selected lines into the chat's context as a
 * chip, "Reference File in Chat" the file, and its "GitHub Copilot" submenu opens the chat window.
 */
@org.junit.jupiter.api.Order(62)
class EditorContextMenuTest {
    @Test
    fun `Add Selection to Chat and Reference File in Chat from the editor's right-click menu add the selection and the file to the chat, and its submenu opens the chat`() {
        val project = TestHost.openProject("editor-context-menu", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        TestHost.signInIfNeeded(project)
        try {
            val (window, _) = TestHost.openChatWindow(project)
            val file = Files.writeString(Path.of(project.basePath!!).resolve("calc.py"), "def add(a, b):\n    return a + b\n")
            val editor: Editor = TestHost.openInEditor(project, file) { it.selectionModel.setSelection(0, it.document.getLineEndOffset(1)) }
            val menu = TestHost.menuOffering("Add Selection to Chat") {
                val inSelection = TestHost.onEdt { editor.logicalPositionToXY(LogicalPosition(0, 4)) }
                TestHost.rightClick(editor.contentComponent, inSelection.x, inSelection.y + 2)
            }
            TestHost.chooseMenuItem(menu, "Add Selection to Chat")
            TestHost.waitFor("the selection's chip in the chat context") {
                TestHost.onEdt { TestHost.components(window.component).any { it is SelectionReferenceComponent } }
            }
            // "Reference File in Chat" puts the file itself into the chat window's input as a chip.
            val fileMenu = TestHost.menuOffering("Reference File in Chat") { TestHost.rightClick(editor.contentComponent, 5, 5) }
            TestHost.chooseMenuItem(fileMenu, "Reference File in Chat")
            TestHost.waitFor("the file's chip in the chat input") {
                TestHost.onEdt { TestHost.components(window.component).any { it is FileReferenceComponent && it.virtualFile.name == "calc.py" && it.isShowing } }
            }

            // the menu's "GitHub Copilot" submenu opens the chat window
            TestHost.onEdt { window.hide() }
            val again = TestHost.onEdt { editor.logicalPositionToXY(LogicalPosition(0, 4)) }
            TestHost.chooseMenuItem(TestHost.rightClick(editor.contentComponent, again.x, again.y + 2), "GitHub Copilot", CopilotAgentToolWindowFactory.ID)
            TestHost.waitFor("the chat window shown") { TestHost.onEdt { window.isVisible } }
        } finally {
            IdeHost.closeProject(project)
        }
    }
}
