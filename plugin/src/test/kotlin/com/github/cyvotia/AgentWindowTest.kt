/*
 * Drives the agent-mode chat tool window through its Swing components, as a user would, and checks
 * what appears in the window and on disk. Most tests go through inChatWindow. It opens a named
 * project, runs a set-up step, waits for the agent process, signs in if needed, hands the window
 * and its input area to the test, and then signs out and closes the project. The helpers texts,
 * shownText and button read text out of the window's component tree on the EDT, and press sends
 * key events to the input. The restart test and the signed-out test manage their own project,
 * because one closes and reopens it and the other must start signed out.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentContextPanel
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.window.CopilotAgentToolWindowFactory
import com.github.cyvotia.chat.input.StopAction
import com.github.cyvotia.context.references.components.FileReferenceComponent
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.SimpleColoredComponent
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JSplitPane
import javax.swing.JViewport
import javax.swing.SwingUtilities
import javax.swing.plaf.basic.ComboPopup
import javax.swing.text.JTextComponent

/** The agent-mode chat window as a user works it: prompts, context chips, slash commands, the mode list, a failed send. */
@org.junit.jupiter.api.Order(120)
class AgentWindowTest {
    /**
     * Agent mode is chosen before the prompt is sent. The test then checks three things: the
     * prompt appears in a QUERY bubble, no message is wider than the viewport that holds it, and
     * the file exists under the project base path with the requested content.
     */
    @Test
    fun `the prompt shows in its bubble and a file the agent creates holds its content`() = inChatWindow("window-create-project") { window, input ->
        TestHost.chooseChatMode(window, "Agent")
        TestHost.sendPrompt(input, "create file notes/todo.txt with content Buy milk and eggs")
        // The match uses contains on the start of the prompt, so any extra text shown in the
        // bubble does not matter.
        TestHost.waitFor("the prompt in its bubble") { texts(window, CopilotAgentMessageType.QUERY).any { it.contains("create file notes/todo.txt") } }
        TestHost.onEdt {
            val messages = TestHost.components(window.component).filterIsInstance<CopilotAgentMessageComponent>()
            // The viewport found from the first message is used for every message, so a single
            // message laid out wider than the visible area fails the assertion.
            val view = SwingUtilities.getAncestorOfClass(JViewport::class.java, messages.first())!!
            assertTrue(messages.all { it.width <= view.width }, "the messages wrap to the window's width")
        }
        val todo = Path.of(window.project.basePath!!, "notes/todo.txt")
        // Both conditions sit in one wait, because the file may exist before its content is
        // written. The trim lets "Buy milk and eggs\n" match as well.
        TestHost.waitFor("the created file with the agent's content") { Files.exists(todo) && Files.readString(todo).trim() == "Buy milk and eggs" }
    }

    /**
     * Main.kt is written in the set-up step, before the agent is awaited and the window opens. The
     * first prompt runs in the current mode and can only name the file if the file went with it.
     * Agent mode is chosen only afterwards, for the edit.
     */
    @Test
    fun `the current file goes with the prompt, and an agent edit of it is applied`() = inChatWindow("window-current-file-project", { project ->
        Files.writeString(Path.of(project.basePath!!, "Main.kt"), "fun main() = println(1)\n")
    }) { window, input ->
        val editor = TestHost.openInEditor(window.project, Path.of(window.project.basePath!!, "Main.kt"))
        // The prompt is sent only once the current-file chip shows, so the file is attached to it.
        TestHost.waitForCurrentFileChip(window)
        TestHost.sendPrompt(input, "What is in this file?")
        TestHost.waitFor("the answer reading the current file") { texts(window, CopilotAgentMessageType.RESPONSE).any { it.contains("Main.kt has 2 lines") } }
        TestHost.chooseChatMode(window, "Agent")
        TestHost.sendPrompt(input, "edit file Main.kt to fun main() = println(42)")
        // The edit is checked in the open editor's document, not on disk.
        TestHost.waitFor("the edit in the editor") { TestHost.onEdt { editor.document.text.trim() } == "fun main() = println(42)" }
    }

    /**
     * All four steps share one window, so each step starts from the state the previous one left.
     * /add_open adds chips for A.kt and B.kt. The x on A.kt's chip takes its #file reference out
     * of the typed text. /clear removes every chip. Dropping A.kt makes it the only chip again.
     */
    @Test
    fun `a chip's x takes its reference out of the input, slash commands add the open files and clear them, a dropped file becomes a chip`() = inChatWindow("window-chips-project", { project ->
        listOf("A.kt", "B.kt").forEach { Files.writeString(Path.of(project.basePath!!, it), "class ${it.take(1)}\n") }
    }) { window, input ->
        listOf("A.kt", "B.kt").forEach { TestHost.openInEditor(window.project, Path.of(window.project.basePath!!, it)) }
        // A chip is any FileReferenceComponent inside a context panel, and only chips currently on
        // screen are counted.
        fun chips() = TestHost.onEdt {
            TestHost.components(window.component).filterIsInstance<CopilotAgentContextPanel>().flatMap { TestHost.components(it) }
                .filterIsInstance<FileReferenceComponent>().filter { it.isShowing }
        }
        TestHost.onEdt { input.text = "/add_open" }
        // The Enter press sits inside the waited condition, so each check of the condition presses
        // Enter again until the command runs and empties the input.
        TestHost.waitFor("the slash command list") { TestHost.onEdt { press(input, KeyEvent.VK_ENTER); input.text.isEmpty() } }
        TestHost.waitFor("a chip for each open file") { chips().map { it.virtualFile.name }.toSet() == setOf("A.kt", "B.kt") }

        TestHost.onEdt { input.text = "Compare #file:A.kt with #file:B.kt" }
        TestHost.onEdt {
            // The chip's last JLabel is treated as its close x, and the click lands at (1,1)
            // inside it.
            val close = TestHost.components(chips().first { it.virtualFile.name == "A.kt" }).filterIsInstance<JLabel>().last()
            close.dispatchEvent(MouseEvent(close, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false))
        }
        // The expected text also drops one space: "Compare #file:A.kt with" becomes "Compare
        // with", with a single space between the words.
        TestHost.waitFor("the chip's reference gone from the input") { TestHost.onEdt { input.text } == "Compare with #file:B.kt" }

        TestHost.onEdt { input.text = "/clear" }
        TestHost.waitFor("the clear command") { TestHost.onEdt { press(input, KeyEvent.VK_ENTER); input.text.isEmpty() } }
        TestHost.waitFor("the chips removed") { chips().isEmpty() }

        val dropped = Path.of(window.project.basePath!!, "A.kt").toFile()
        TestHost.onEdt {
            // The drop is imitated by calling drop directly on the input's drop target. Its
            // Transferable offers only the Java file-list flavor and carries A.kt.
            input.dropTarget.drop(object : DropTargetDropEvent(input.dropTarget.dropTargetContext, Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                override fun getTransferable() = object : Transferable {
                    override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
                    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
                    override fun getTransferData(flavor: DataFlavor) = listOf(dropped)
                }
            })
        }
        // Comparing to a one-element list shows that /clear left no chips and the drop added
        // exactly one.
        TestHost.waitFor("a chip for the dropped file") { chips().map { it.virtualFile.name } == listOf("A.kt") }
    }

    /**
     * The combo is filled from the agent, so the test waits for more than two items before opening
     * the popup. Each row is then rendered through the list's own cell renderer and its labels are
     * read back, which gives the names a user sees.
     */
    @Test
    fun `the mode box's open list shows the modes by name`() = inChatWindow("window-modes-project") { window, _ ->
        val combo = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ChatModeComboBox>().first() }
        TestHost.waitFor("the modes from the agent") { TestHost.onEdt { combo.itemCount } > 2 }
        TestHost.onEdt { combo.showPopup() }
        val shown = TestHost.onEdt {
            // The combo UI's first accessible child is cast to ComboPopup to reach the JList that
            // the popup shows.
            val list = (combo.ui.getAccessibleChild(combo, 0) as ComboPopup).list
            (0 until list.model.size).map { shownText(list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(it), it, false, false)) }
                .also { combo.hidePopup() }
        }
        // containsAll lets other modes appear in the list as well.
        assertTrue(shown.containsAll(listOf("Ask", "Agent")), "listed: $shown")
    }

    /**
     * Stop is clicked while the command waits on its Continue button. After that, the next prompt
     * must still get an answer, and stopped.txt must not exist, which means the command never ran.
     */
    @Test
    fun `Stop while a command waits for confirmation settles it, and the next prompt is answered`() = inChatWindow("window-stop-project") { window, input ->
        TestHost.chooseChatMode(window, "Agent")
        TestHost.sendPrompt(input, "Please run `echo stopped > stopped.txt`")
        TestHost.waitFor("the confirmation") { TestHost.onEdt { TestHost.components(window.component).any { it is JButton && it.isShowing && it.text == "Continue" } } }
        // The Stop button is the showing ActionButton whose action is a StopAction.
        TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ActionButton>().first { it.isShowing && it.getAction() is StopAction }.click() }
        TestHost.sendPrompt(input, "What is a stack?")
        // The expected answer quotes the prompt in double quotes.
        TestHost.waitFor("the next answer") { texts(window, CopilotAgentMessageType.RESPONSE).any { it.contains("\"What is a stack?\"") } }
        assertFalse(Files.exists(Path.of(window.project.basePath!!, "stopped.txt")))
    }

    /**
     * project is a var, so after the reopen, the finally block signs out of and closes the
     * reopened project rather than the closed one.
     */
    @Test
    fun `the chosen mode comes back when the project is opened again`() {
        var project = TestHost.openProject("window-mode-restart-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.chooseChatMode(TestHost.openChatWindow(project).first, "Agent")
            IdeHost.closeProject(project)
            project = TestHost.openProject("window-mode-restart-project", showWindow = true)
            val window = TestHost.openChatWindow(project).first
            val combo = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ChatModeComboBox>().first() }
            // If the selected item is some other ChatModeItem, the as? cast gives null, and the
            // wait keeps going.
            TestHost.waitFor("Agent shown again") { TestHost.onEdt { (combo.selectedItem as? ChatModeItem.Mode)?.mode?.name } == "Agent" }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    /**
     * The test starts signed out and writes account.json under the test home for each state: no
     * file shows Sign In, a failed chat_enabled precondition shows Retry, and authorized false
     * shows Check Again. Deleting the file before clicking Retry or Check Again is what lets the
     * window reach the chat input.
     */
    @Test
    fun `signed out the window offers Sign In, a failing precondition Retry, an unauthorized account Check Again and Sign Out`() {
        val project = TestHost.openProject("window-signed-out-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        if (GitHubService.getInstance().isSignedIn) TestHost.signOut(project)
        val account = Files.createDirectories(TestHost.home.resolve("agent")).resolve("account.json")
        try {
            TestHost.onEdt { IdeHost.performAction("copilot.chat.toggleVisibility", IdeHost.dataContext(project)) }
            val window = TestHost.onEdt { ToolWindowManager.getInstance(project).getToolWindow(CopilotAgentToolWindowFactory.ID)!! }
            button(window, "Sign In")
            assertTrue(TestHost.onEdt { shownText(window.component) }.contains("Sign in to use Chat"))
            // Dragged as narrow as the window opens in a 1280 wide frame: the explanation wraps to it.
            TestHost.onEdt { (SwingUtilities.getAncestorOfClass(JSplitPane::class.java, window.component) as JSplitPane).let { it.dividerLocation = it.width - 400 } }
            // The explanation counts as drawn whole when a showing JEditorPane holding its text is
            // at least its preferred size in both width and height.
            TestHost.waitFor("the sign-in explanation drawn whole") { TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JEditorPane>().any {
                it.isShowing && it.document.getText(0, it.document.length).contains("Sign in to ask questions") && it.width >= it.preferredSize.width && it.height >= it.preferredSize.height } } }
            // The file is written before signing in, so the sign-in runs into the failed
            // precondition.
            Files.writeString(account, """{"failedPreconditions": ["chat_enabled"]}""")
            signIn(window)
            val retry = button(window, "Retry")
            assertTrue(TestHost.onEdt { TestHost.components(window.component).any { (it as? JEditorPane)?.text?.contains("Chat is not enabled") == true } })
            Files.delete(account)
            // The click is queued with invokeLater, not run through onEdt, so this thread goes
            // straight on to the wait without blocking on the click's work.
            SwingUtilities.invokeLater { retry.doClick() }
            TestHost.waitFor("the chat input") { TestHost.onEdt { TestHost.components(window.component).any { it is CopilotAgentInputTextArea } } }

            TestHost.signOut(project)
            Files.writeString(account, """{"authorized": false}""")
            signIn(window)
            val checkAgain = button(window, "Check Again")
            Files.delete(account)
            SwingUtilities.invokeLater { checkAgain.doClick() }
            TestHost.waitFor("the chat input") { TestHost.onEdt { TestHost.components(window.component).any { it is CopilotAgentInputTextArea } } }
            TestHost.signOut(project)

            // Signed in but not authorized, Sign Out in the Tools menu is enabled and signs out.
            Files.writeString(account, """{"authorized": false}""")
            signIn(window)
            button(window, "Check Again")
            TestHost.signOut(project)
            // The Tools menu reporting the logged-out group shows that Sign Out worked while the
            // account was not authorized.
            TestHost.waitFor("the logged-out Tools menu group") { TestHost.toolsGroupId() == "copilot.toolsActionGroupLoggedOut" }
        } finally {
            // deleteIfExists is used because a failed step may have left the file in place or
            // already removed it.
            Files.deleteIfExists(account)
            IdeHost.closeProject(project)
        }
    }

    /** Signs in by the device flow from the window's Sign In button. */
    private fun signIn(window: ToolWindow) {
        // The Sign In click is queued, so the chooser and dialogs it opens can be answered below,
        // in the order the device flow asks for them.
        val signIn = button(window, "Sign In")
        SwingUtilities.invokeLater { signIn.doClick() }
        TestHost.chooseSignIn("Sign In")
        TestHost.answerDialog("How do you want to sign in?", "Sign in with a device code")
        TestHost.answerDialog("Your device code is", "Copy Code and Open")
    }

    /** The button [text] shown in the chat window, once it shows. */
    private fun button(window: ToolWindow, text: String): JButton {
        // found is set by the waited lambda on each check. The result is the first JButton with
        // that text anywhere in the window's tree, whether it is showing or not.
        var found: JButton? = null
        TestHost.waitFor("the $text button") {
            found = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JButton>().firstOrNull { it.text == text } }
            found != null
        }
        return found!!
    }

    /**
     * setUp runs right after the project opens, before the agent is awaited and the window is
     * opened, so files it writes already exist when the chat starts. Sign-out happens only if this
     * call signed in.
     */
    private fun inChatWindow(name: String, setUp: (Project) -> Unit = {}, block: (ToolWindow, CopilotAgentInputTextArea) -> Unit) {
        val project = TestHost.openProject(name, showWindow = true)
        setUp(project)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            block(window, input)
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    /** The texts shown in the window's messages of [type] (all messages when null). */
    private fun texts(window: ToolWindow, type: CopilotAgentMessageType?): List<String> = TestHost.onEdt {
        (if (type == null) TestHost.components(window.component) else TestHost.components(window.component)
            .filterIsInstance<CopilotAgentMessageComponent>().filter { it.message.type == type }.flatMap { TestHost.components(it) }).mapNotNull { (it as? JTextComponent)?.let { t -> t.document.getText(0, t.document.length) } ?: (it as? JLabel)?.text }
    }

    /**
     * JLabel text and SimpleColoredComponent toString are joined in tree order with no separator,
     * so labels "A" and "B" read as "AB"; other components add nothing.
     */
    private fun shownText(c: Component): String =
        TestHost.components(c).joinToString("") { (it as? JLabel)?.text ?: (it as? SimpleColoredComponent)?.toString() ?: "" }

    /**
     * Only a KEY_PRESSED event is sent, with CHAR_UNDEFINED and no modifiers. No KEY_TYPED or
     * KEY_RELEASED event follows it.
     */
    private fun press(input: CopilotAgentInputTextArea, key: Int) =
        input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED))
}
