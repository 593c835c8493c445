/*
 * Runs a full Edit-mode session in the chat window. The test switches to Edit, adds greet.py
 * through the file search popup and main.py through the editor popup menu action, and sends a
 * rename request. It then keeps greet.py's change and undoes the rest. The working set's view
 * model is the shared state each step checks, from its file list to hasChanges and
 * hasPendingUpdates. The mode in effect at the start is restored at the end. The companion helpers
 * choose Edit mode and wait for components, and are written to be reused.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.edit.input.CopilotEditInputTextArea
import com.github.cyvotia.agent.edit.input.CopilotEditInputWorkingSetPanel
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.ui.AbstractWorkingSetItemPanel
import com.github.cyvotia.agent.ui.FileSearchPopupComponent
import com.github.cyvotia.edit.message.EditMessageComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton

/**
 * Edit mode: choosing Edit shows the edit input with its working set; files join it from the file search popup and the
 * editor menu; a request edits them, and each change is kept or undone from the working set.
 */
@org.junit.jupiter.api.Order(140)
class EditModeTest {
    @Test
    fun `a request in Edit mode edits the working set's files, kept or undone per file and for all`() {
        val project = TestHost.openProject("edit-mode-project", showWindow = true)
        val greet = Files.writeString(Path.of(project.basePath!!, "greet.py"), "def greet(name):\n    return 'Hi ' + name\n")
        val main = Files.writeString(Path.of(project.basePath!!, "main.py"), "from greet import greet\nprint(greet('you'))\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        // The current mode's name is saved before switching so the test can return to it.
        val mode = project.service<ChatModeService>().currentMode.value.name
        try {
            val (window, _) = TestHost.openChatWindow(project)
            val input = chooseEditMode(window)
            val workingSet = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<CopilotEditInputWorkingSetPanel>().first() }
            // The view model is fetched once; every later read of it happens inside an onEdt call.
            val vm = workingSet.workingSetViewModel

            // greet.py from the file search popup: "Add Files...", type its name, Enter.
            TestHost.onEdt { TestHost.components(workingSet).filterIsInstance<JButton>().first { it.text == "Add Files..." }.doClick() }
            // The popup is searched in every showing window.
            val popup = waitForComponent<FileSearchPopupComponent> { Window.getWindows().filter { it.isShowing } }
            TestHost.onEdt { popup.searchInput.text = "greet" }
            // Enter is sent only once the result list has at least one entry, so it has a match to
            // pick.
            TestHost.waitFor("greet.py found") { TestHost.onEdt { TestHost.components(popup).filterIsInstance<javax.swing.JList<*>>().first().model.size > 0 } }
            TestHost.onEdt { popup.searchInput.dispatchEvent(KeyEvent(popup.searchInput, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED)) }
            // The list must equal exactly ["greet.py"], so greet.py has to be the only file.
            TestHost.waitFor("greet.py in the working set") { TestHost.onEdt { vm.workingSetFiles.map { it.name } } == listOf("greet.py") }
            // The popup's close button is found by its Close tooltip.
            TestHost.onEdt { TestHost.components(popup).filterIsInstance<JButton>().first { it.toolTipText == "Close" }.doClick() }

            // main.py from the editor menu's "Add File to Working Set".
            val mainFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(main.toString())!!
            // Looks one level down: it takes the children of each action group in EditorPopupMenu
            // and matches the action by its text.
            val add = IdeHost.actionsOfGroup("EditorPopupMenu").filterIsInstance<ActionGroup>().flatMap { it.getChildren(null).toList() }
                .first { it.templatePresentation.text == "Add File to Working Set" }
            // The data context hands main.py over as VIRTUAL_FILE_ARRAY, and the place is the
            // editor popup.
            IdeHost.performAction(add, IdeHost.dataContext(project, CommonDataKeys.VIRTUAL_FILE_ARRAY to arrayOf(mainFile)), ActionPlaces.EDITOR_POPUP)
            // The order matters: main.py must come after greet.py.
            TestHost.waitFor("main.py in the working set") { TestHost.onEdt { vm.workingSetFiles.map { it.name } } == listOf("greet.py", "main.py") }

            TestHost.onEdt {
                input.text = "rename greet to welcome"
                input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED))
            }
            TestHost.waitFor("the answer and both files changed") {
                // Every working-set file must report changes, and the last showing edit message
                // must read exactly "Changed greet.py, main.py".
                TestHost.onEdt { vm.workingSetFiles.all { vm.hasChanges(it) } && messages(window).lastOrNull()?.text == "Changed greet.py, main.py" }
            }

            // Keep greet.py from its row, then Undo All (main.py).
            TestHost.onEdt {
                // Clicks the Accept button in greet.py's own row only.
                TestHost.components(workingSet).filterIsInstance<AbstractWorkingSetItemPanel>().first { it.file.name == "greet.py" }
                    .let { row -> TestHost.components(row).filterIsInstance<ActionButton>().first { it.presentation.text == "Accept" }.click() }
            }
            // Undo All then reverts what is still pending, which leaves only main.py's change.
            TestHost.onEdt { TestHost.components(workingSet).filterIsInstance<JButton>().first { it.text == "Undo All" }.doClick() }
            TestHost.waitFor("no change pending") { TestHost.onEdt { !vm.hasPendingUpdates } }
            fun text(path: Path) = TestHost.onEdt { FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(path.toString())!!)!!.text }
            // The kept greet.py has welcome in place of greet in its def line, while main.py is
            // back to its original text.
            assertEquals("def welcome(name):\n    return 'Hi ' + name\n", text(greet))
            assertEquals("from greet import greet\nprint(greet('you'))\n", text(main))
            assertEquals(listOf("greet.py", "main.py"), TestHost.onEdt { vm.workingSetFiles.map { it.name } }, "kept files stay in the working set")

            TestHost.chooseChatMode(window, mode)
            // The agent input must be showing again after the mode switch.
            TestHost.waitFor("the agent input back") { TestHost.onEdt { TestHost.components(window.component).any { it is CopilotAgentInputTextArea && it.isShowing } } }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    companion object {
        /** Chooses Edit in the chat window's mode box and returns the edit input once it shows. */
        fun chooseEditMode(window: ToolWindow): CopilotEditInputTextArea {
            TestHost.chooseChatMode(window, "Edit")
            // T is inferred from the return type, so the helper waits for a showing
            // CopilotEditInputTextArea under the tool window.
            return waitForComponent { listOf(window.component) }
        }

        /** The edit session's messages shown in the chat window, top to bottom. */
        fun messages(window: ToolWindow): List<EditMessageComponent> =
            TestHost.components(window.component).filterIsInstance<EditMessageComponent>().filter { it.isShowing }

        /**
         * Waits for the first showing component of type T under the given roots. roots is called
         * again on each check, so windows that open later are included. reified allows
         * filterIsInstance<T> and T::class, and crossinline is needed because roots is called
         * inside the lambda passed to onEdt.
         */
        inline fun <reified T : java.awt.Component> waitForComponent(crossinline roots: () -> List<java.awt.Component>): T {
            // Keeps the last result, because the waitFor condition can only return a Boolean.
            var found: T? = null
            TestHost.waitFor("a showing ${T::class.simpleName}") {
                found = TestHost.onEdt { roots().flatMap { TestHost.components(it) }.filterIsInstance<T>().firstOrNull { it.isShowing } }
                found != null
            }
            return found!!
        }
    }
}
