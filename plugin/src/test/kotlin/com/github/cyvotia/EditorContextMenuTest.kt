package com.github.cyvotia

import com.github.cyvotia.agent.window.CopilotAgentToolWindowFactory
import com.github.cyvotia.context.references.components.SelectionReferenceComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/**
 * A right click on the editor's selection: its menu's "Add Selection to Chat" puts the selected lines into the chat's
 * context as a chip, and its "GitHub Copilot" submenu opens the chat window.
 */
@org.junit.jupiter.api.Order(62)
class EditorContextMenuTest {
    @Test
    fun `Add Selection to Chat from the editor's right-click menu adds the selection to the chat context, and its submenu opens the chat`() {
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
