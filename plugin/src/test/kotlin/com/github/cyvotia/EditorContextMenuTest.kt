package com.github.cyvotia

import com.github.cyvotia.context.references.components.SelectionReferenceComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/** The editor's right-click menu: its "Add Selection to Chat" puts the selected lines into the chat's context as a chip. */
@org.junit.jupiter.api.Order(62)
class EditorContextMenuTest {
    @Test
    fun `Add Selection to Chat from the editor's menu adds the selection to the chat context`() {
        val project = TestHost.openProject("editor-context-menu", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        TestHost.signInIfNeeded(project)
        try {
            val (window, _) = TestHost.openChatWindow(project)
            val file = Files.writeString(Path.of(project.basePath!!).resolve("calc.py"), "def add(a, b):\n    return a + b\n")
            val editor: Editor = TestHost.openInEditor(project, file) { it.selectionModel.setSelection(0, it.document.getLineEndOffset(1)) }
            var add: AnAction? = null
            TestHost.waitFor("the assistant's entries in the editor menu") {
                add = IdeHost.actionsOfGroup("EditorPopupMenu").firstOrNull { it.templatePresentation.text == "Add Selection to Chat" }
                add != null
            }
            IdeHost.performAction(add!!, IdeHost.dataContext(project, CommonDataKeys.EDITOR to editor), ActionPlaces.EDITOR_POPUP)
            TestHost.waitFor("the selection's chip in the chat context") {
                TestHost.onEdt { TestHost.components(window.component).any { it is SelectionReferenceComponent } }
            }
        } finally {
            IdeHost.closeProject(project)
        }
    }
}
