/*
 * Drives edit mode in the chat window end to end through its Swing components. It writes two
 * Python files, adds both open files to the working set and sends rename requests. It then uses
 * Restore to Checkpoint and Undo Restore on single requests, checking editor text, message count
 * and DiffService's pending diff after each step. Each sent request adds two messages, so the
 * counts move in steps of two, while `restore(index)` counts user messages only. The project is
 * closed and reopened twice to check that the stored session, working set and pending diff come
 * back.
 */
package com.github.cyvotia

import com.github.cyvotia.EditModeTest.Companion.chooseEditMode
import com.github.cyvotia.EditModeTest.Companion.messages
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.edit.input.CopilotEditInputWorkingSetPanel
import com.github.cyvotia.agent.ui.FileSearchPopupComponent
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.edit.message.UserEditMessageComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities

/**
 * Edit mode: Restore on a request puts its files back as they were before it and removes it (its text goes back to the
 * input); Undo Restore brings both back, its change pending again; the edit session is shown again after the project is
 * reopened, with the pending change.
 */
@org.junit.jupiter.api.Order(141)
class EditRestoreTest {
    @Test
    fun `Restore puts a request's files back, Undo Restore takes that back, and the session outlives a reopen with its pending change`() {
        // `var` because the project is replaced on each reopen; the `finally` block signs out of
        // and closes whichever project is current at that point.
        var project = TestHost.openProject("edit-restore-project", showWindow = true)
        val greet = Files.writeString(Path.of(project.basePath!!, "greet.py"), "def greet(name):\n    return 'Hi ' + name\n")
        val hello = Files.writeString(Path.of(project.basePath!!, "hello.py"), "def hello():\n    return 'Hello'\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        // The chat mode in use before edit mode is chosen; it is chosen again at the end of the
        // test.
        val mode = project.service<ChatModeService>().currentMode.value.name
        try {
            var (window, _) = TestHost.openChatWindow(project)
            val helloEditor = TestHost.openInEditor(project, hello)
            val editor = TestHost.openInEditor(project, greet)
            val greetFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(greet.toString())!!
            var input = chooseEditMode(window)
            // Looked up once for this window; after the reopen a new panel is looked up, because
            // this one belongs to the closed project.
            val workingSet = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<CopilotEditInputWorkingSetPanel>().first() }
            TestHost.onEdt { TestHost.components(workingSet).filterIsInstance<JButton>().first { it.text == "Add Files..." }.doClick() }
            val popup = EditModeTest.waitForComponent<FileSearchPopupComponent> { Window.getWindows().filter { it.isShowing } }
            TestHost.onEdt { TestHost.components(popup).filterIsInstance<JButton>().first { it.text == "Add all open files" }.doClick() }
            // The names are sorted, so the order in which the working set lists its files does not
            // matter.
            TestHost.waitFor("the open files in the working set") { TestHost.onEdt { workingSet.workingSetViewModel.workingSetFiles.map { it.name }.sorted() } == listOf("greet.py", "hello.py") }

            // Puts the text into the input and sends it with a plain Enter press (no modifiers)
            // dispatched straight to the input component.
            fun send(text: String) = TestHost.onEdt {
                input.text = text
                input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED))
            }
            // `index` counts only the user messages, so 0 is the first request, 1 the second and
            // so on, whatever answers lie between them.
            fun restore(index: Int) {
                val restore = TestHost.onEdt {
                    TestHost.components(messages(window).filterIsInstance<UserEditMessageComponent>()[index])
                        .filterIsInstance<ActionButton>().first { it.presentation.text == "Restore to Checkpoint" }
                }
                // The click is queued rather than run inside `onEdt`, so this thread can go on to
                // `answerDialog` while the confirmation is shown.
                SwingUtilities.invokeLater { restore.click() }
                TestHost.answerDialog("This will restore all files to their checkpoint state", "Restore")
            }
            // Takes the first showing Undo Restore button anywhere in the chat window.
            fun undoRestore() = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ActionButton>().first { it.isShowing && it.presentation.text == "Undo Restore" }.click() }
            val request = "rename greet to welcome"
            send(request)
            TestHost.waitFor("the change proposed") { TestHost.onEdt { workingSet.workingSetViewModel.hasPendingUpdates } }
            val changed = "def welcome(name):\n    return 'Hi ' + name\n"
            TestHost.waitFor("the change in the file") { TestHost.onEdt { editor.document.text } == changed }

            // Restoring a later request leaves the earlier request's change pending, also until Undo Restore.
            fun pending() = TestHost.onEdt { editor.document.text == changed && DiffService.getInstance(project).hasPendingDiff(greetFile) }
            // A second request, so there are four messages (two requests and two answers) before
            // `restore(1)` removes the last two.
            send("rename hello to hi")
            TestHost.waitFor("hello.py changed") { TestHost.onEdt { helloEditor.document.text.startsWith("def hi(") } }
            restore(1)
            // Two messages remain after restoring the second request: the first request and its
            // answer, whose greet.py change must still be pending.
            TestHost.waitFor("hello.py restored, greet.py's change pending") { TestHost.onEdt { helloEditor.document.text.startsWith("def hello(") && messages(window).size == 2 } && pending() }
            undoRestore()
            TestHost.waitFor("the later request back") { TestHost.onEdt { helloEditor.document.text.startsWith("def hi(") && messages(window).size == 4 } && pending() }

            // Restoring the first request removes every message and puts the request's text back
            // into the input.
            restore(0)
            TestHost.waitFor("the file and the session restored") {
                TestHost.onEdt { editor.document.text.contains("def greet(") && messages(window).isEmpty() && input.text == request }
            }

            undoRestore()
            TestHost.waitFor("the restore undone, the change pending again") { TestHost.onEdt { messages(window).size == 4 } && pending() }

            IdeHost.closeProject(project)
            // Same project name as before, so the reopened project sees the session stored for it.
            project = TestHost.openProject("edit-restore-project", showWindow = true)
            window = TestHost.openChatWindow(project).first
            input = chooseEditMode(window)
            // The session counts as loaded once the first message shown is the original request.
            TestHost.waitFor("the stored session shown again") { TestHost.onEdt { messages(window).firstOrNull()?.text } == request }
            val reopened = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<CopilotEditInputWorkingSetPanel>().first() }
            assertEquals(listOf("greet.py", "hello.py"), TestHost.onEdt { reopened.workingSetViewModel.workingSetFiles.map { it.name }.sorted() })
            // Clicks the working set's Keep All or Undo All.
            fun clickAll(text: String) = TestHost.onEdt { TestHost.components(reopened).filterIsInstance<JButton>().first { it.isShowing && it.text == text }.doClick() }
            // The pending change comes back with its diff, and Keep All keeps it.
            TestHost.waitFor("the pending change shown again") { TestHost.onEdt { DiffService.getInstance(project).getOriginalContent(greetFile) }?.contains("def greet(") == true }
            clickAll("Keep All")
            TestHost.waitFor("the change kept") {
                TestHost.onEdt { !DiffService.getInstance(project).hasPendingDiff(greetFile) && FileDocumentManager.getInstance().getDocument(greetFile)!!.text == changed }
            }

            // A change kept between Restore and Undo Restore stays kept: only the restored request's change is pending again.
            fun greet() = TestHost.onEdt { FileDocumentManager.getInstance().getDocument(greetFile)!!.text }
            // The third request (user index 2) turns the kept `welcome` into `hey`, giving six
            // messages; the next one (index 3) gives eight.
            send("rename welcome to hey")
            TestHost.waitFor("greet.py renamed again") { greet().startsWith("def hey(name)") && TestHost.onEdt { messages(window).size == 6 } }
            send("rename name to who")
            TestHost.waitFor("greet.py changed by the later request") { greet().startsWith("def hey(who)") && TestHost.onEdt { messages(window).size == 8 } }
            // Restoring index 3 takes back only the `name`→`who` change, so the file returns to
            // `def hey(name)` and six messages remain.
            restore(3)
            TestHost.waitFor("the later request restored") { greet().startsWith("def hey(name)") && TestHost.onEdt { messages(window).size == 6 } }
            clickAll("Keep All")
            TestHost.waitFor("the earlier change kept") { !TestHost.onEdt { DiffService.getInstance(project).hasPendingDiff(greetFile) } }
            undoRestore()
            TestHost.waitFor("the later change pending again") { greet().startsWith("def hey(who)") && TestHost.onEdt { DiffService.getInstance(project).hasPendingDiff(greetFile) } }
            // The diff's original is the content kept by Keep All, so only the re-applied request
            // shows as the change.
            assertEquals("def hey(name):\n    return 'Hi ' + name\n", TestHost.onEdt { DiffService.getInstance(project).getOriginalContent(greetFile) })

            // An earlier change undone between Restore and Undo Restore stays undone: the later change comes back over the undone content.
            clickAll("Keep All")
            // Index 4 renames `hey` to `hi` on the first line, and index 5 changes `'Hi '` to
            // `'Hey '` on the second line.
            send("rename hey to hi")
            TestHost.waitFor("greet.py's first line changed") { greet().startsWith("def hi(who)") && TestHost.onEdt { messages(window).size == 10 } }
            send("rename Hi to Hey")
            TestHost.waitFor("greet.py's second line changed") { greet().contains("'Hey '") && TestHost.onEdt { messages(window).size == 12 } }
            restore(5)
            // After restoring index 5 the file holds index 4's result: `hi(who)` with `'Hi '`.
            TestHost.waitFor("the later request restored") { greet() == "def hi(who):\n    return 'Hi ' + who\n" && TestHost.onEdt { messages(window).size == 10 } }
            clickAll("Undo All")
            // Undo All takes back index 4's rename, so the first line reads `hey` again.
            TestHost.waitFor("the earlier change undone") { greet() == "def hey(who):\n    return 'Hi ' + who\n" }
            undoRestore()
            // Only index 5's `'Hey '` change is laid over the undone content, so the first line
            // stays `hey` rather than `hi`.
            TestHost.waitFor("only the later change pending again") { greet() == "def hey(who):\n    return 'Hey ' + who\n" && TestHost.onEdt { messages(window).size == 12 } }
            assertEquals("def hey(who):\n    return 'Hi ' + who\n", TestHost.onEdt { DiffService.getInstance(project).getOriginalContent(greetFile) })

            // A Restore after a reopen reaches the requests loaded from the store: after the next reopen none is shown.
            restore(0)
            TestHost.waitFor("the whole session restored") { TestHost.onEdt { messages(window).isEmpty() } }
            IdeHost.closeProject(project)
            project = TestHost.openProject("edit-restore-project", showWindow = true)
            window = TestHost.openChatWindow(project).first
            chooseEditMode(window)
            // After the reopen, Undo Restore is still offered although no message is shown.
            TestHost.waitFor("Undo Restore offered") { TestHost.onEdt { TestHost.components(window.component).any { it is ActionButton && it.isShowing && it.presentation.text == "Undo Restore" } } }
            assertEquals(0, TestHost.onEdt { messages(window).size })
            TestHost.chooseChatMode(window, mode)
        } finally {
            // Signs out only when this test signed in, leaving a sign-in made earlier in place.
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
