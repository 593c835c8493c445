package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentContextPanel
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.window.CopilotAgentToolWindowFactory
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.CopilotAgentProcessStatusListener
import com.github.cyvotia.lang.agent.RestartableCopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities

/**
 * Boots the stand-in host once per test JVM (as StartupTest does) with the agent command pointing at
 * `stubs/agent`, and helps tests drive the windows the plugin opens.
 */
object TestHost {
    /** The local user the agent replacement signs in as in the tests. */
    const val USER = "test-user"

    /** The text of the agent's one `window/showMessageRequest` after each `initialized`. */
    const val AGENT_MESSAGE = "The agent says hello"

    lateinit var home: Path
        private set

    /** Sets the host paths and the agent command, then boots (once); later calls only return. */
    @Synchronized
    fun boot(): Path {
        if (::home.isInitialized) return home
        home = Files.createTempDirectory("cyvotia-test")
        val bootedBefore = runCatching { ApplicationManager.getApplication() }.getOrNull()?.isDisposed == false
        if (!bootedBefore) {
            System.setProperty("idea.is.unit.test", "true")
            System.setProperty("idea.config.path", home.resolve("config").toString())
            System.setProperty("idea.system.path", home.resolve("system").toString())
            System.setProperty("idea.log.path", home.resolve("log").toString())
        }
        System.setProperty("cyvotia.agent.command", agentCommand())
        IdeHost.boot()
        if (bootedBefore && !CopilotAgentProcessService.getInstance().isRunning) {
            // Another test class booted the host before the agent command was set: start the agent now.
            startAgent()
        }
        return home
    }

    /** Starts a new agent process from the agent command, as after a restart (the plugin sets up the new process on that message). */
    fun startAgent() {
        (CopilotAgentProcessService.getInstance() as RestartableCopilotAgentProcessService).initialize()
        ApplicationManager.getApplication().messageBus.syncPublisher(CopilotAgentProcessStatusListener.TOPIC).onAgentProcessRestart()
    }

    fun openProject(name: String, showWindow: Boolean = false): Project =
        IdeHost.openProject(Files.createDirectories(boot().resolve(name)), showWindow)

    /**
     * The agent replacement's command line: this JVM's java with `stubs/agent`'s classes (system property
     * `cyvotia.agentClasspath`) and its libraries (`classpath.txt` beside them), signing in as [USER].
     */
    fun agentCommand(): String {
        val classes = File(System.getProperty("cyvotia.agentClasspath") ?: error("system property cyvotia.agentClasspath is not set"))
        val libraries = File(classes.parentFile, "classpath.txt").readText().trim()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val classpath = classes.path + File.pathSeparator + libraries
        return listOf(java, "-cp", classpath, "com.github.cyvotia.agentstub.MainKt",
            "--state-dir", home.resolve("agent").toString(), "--user", USER, "--show-message-request", AGENT_MESSAGE)
            .joinToString(" ") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }
    }

    /** The assistant's group that the Tools menu shows now (signed out or signed in). */
    fun toolsGroupId(): String? = IdeHost.actionsOfGroup("ToolsMenu").mapNotNull { ActionManager.getInstance().getId(it) }
        .firstOrNull { it.startsWith("copilot.toolsActionGroup") }

    /** Performs an action of the assistant's Tools menu group, off the test thread (it may open modal dialogs). */
    fun clickToolsMenu(project: Project, actionId: String): CompletableFuture<*> {
        val group = toolsGroupId() ?: error("no assistant group in the Tools menu")
        val action = IdeHost.actionsOfGroup(group).first { ActionManager.getInstance().getId(it) == actionId }
        return CompletableFuture.runAsync { IdeHost.performAction(action, IdeHost.dataContext(project)) }
    }

    /** Signs in by the device flow from the Tools menu; returns the device-code dialog's text. */
    fun signIn(project: Project): String {
        waitFor("the logged-out Tools menu group") { toolsGroupId() == "copilot.toolsActionGroupLoggedOut" }
        val done = clickToolsMenu(project, "copilot.signIn")
        chooseSignIn("Sign In")
        answerDialog("How do you want to sign in?", "Sign in with a device code")
        val codeDialog = answerDialog("Your device code is", "Copy Code and Open")
        done.get(30, TimeUnit.SECONDS)
        return codeDialog
    }

    /** Waits for the sign-in choice dialog and presses its button or link [choice]. */
    fun chooseSignIn(choice: String) {
        val dialog = waitForDialog("Sign In")
        val button = onEdt { components(dialog).filterIsInstance<AbstractButton>().first { it.text == choice && it.isShowing } }
        SwingUtilities.invokeLater { button.doClick() }
    }

    /** Signs in (as [signIn]) unless signed in already; returns whether it did, so the test signs out again after. */
    fun signInIfNeeded(project: Project): Boolean {
        if (GitHubService.getInstance().isSignedIn) return false
        signIn(project)
        waitFor("signed in") { GitHubService.getInstance().isSignedIn }
        return true
    }

    /** Signs out from the Tools menu, confirming its question. */
    fun signOut(project: Project) {
        waitFor("the logged-in Tools menu group") { toolsGroupId() == "copilot.toolsActionGroupLoggedIn" }
        val done = clickToolsMenu(project, "copilot.signOut")
        answerDialog("Sign out of GitHub?", "Sign Out")
        done.get(30, TimeUnit.SECONDS)
        waitFor("signed out") { !GitHubService.getInstance().isSignedIn }
    }

    /** The IDE log file. */
    fun logText(): String = File(PathManager.getLogPath(), "idea.log").let { if (it.exists()) it.readText() else "" }

    /** Waits until [condition] holds. */
    fun waitFor(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what")
            Thread.sleep(50)
        }
    }

    /** Opens [file] in the project's editor, as a user does, and returns the editor once [prepare] has run on it (on the EDT). */
    fun openInEditor(project: Project, file: Path, prepare: (Editor) -> Unit = {}): Editor = onEdt {
        FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString())!!, true)
        FileEditorManager.getInstance(project).selectedTextEditor!!.also(prepare)
    }

    /** The colours the editor paints within its inline inlays (a suggestion's ghost text). */
    fun ghostTextColors(editor: Editor): Set<Color> = onEdt {
        val c = editor.contentComponent
        val image = BufferedImage(c.width, c.height, BufferedImage.TYPE_INT_RGB).also { c.paint(it.graphics) }
        editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).mapNotNull { it.bounds }
            .flatMap { r -> (r.x until r.x + r.width).flatMap { x -> (r.y until r.y + r.height).map { y -> Color(image.getRGB(x, y)) } } }.toSet()
    }

    /** Opens the agent chat window with its toggle action, as a user does, and returns it with its input. */
    fun openChatWindow(project: Project): Pair<ToolWindow, CopilotAgentInputTextArea> {
        val manager = ToolWindowManager.getInstance(project)
        waitFor("the chat window") { onEdt { manager.getToolWindow(CopilotAgentToolWindowFactory.ID) != null } }
        onEdt { IdeHost.performAction("copilot.chat.toggleVisibility", IdeHost.dataContext(project)) }
        val window = onEdt { manager.getToolWindow(CopilotAgentToolWindowFactory.ID)!! }
        var input: CopilotAgentInputTextArea? = null
        waitFor("the chat input") {
            input = onEdt { components(window.component).filterIsInstance<CopilotAgentInputTextArea>().firstOrNull() }
            input != null
        }
        return window to input!!
    }

    /** Waits for the chat window's chip of the current file, which comes a moment after its editor; a user sends once it shows. */
    fun waitForCurrentFileChip(window: ToolWindow) = waitFor("the current file's chip") {
        onEdt { components(window.component).filterIsInstance<CopilotAgentContextPanel>().any { it.isCurrentFileShown() } }
    }

    /** Types [prompt] into the chat input and presses Enter, as a user sends it. */
    fun sendPrompt(input: CopilotAgentInputTextArea, prompt: String) {
        onEdt { input.text = prompt }
        // While the last answer is still finishing the input takes no prompt and keeps its text; a user presses Enter again.
        waitFor("the prompt taken by the input") {
            onEdt {
                if (input.text.isNotEmpty()) input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED))
                input.text.isEmpty()
            }
        }
    }

    /** Chooses the chat mode named [name] in the chat window's mode box once it is offered, and waits until it is on. */
    fun chooseChatMode(window: ToolWindow, name: String) {
        val combo = onEdt { components(window.component).filterIsInstance<ChatModeComboBox>().first() }
        fun mode() = onEdt { (0 until combo.itemCount).map { combo.getItemAt(it) }.filterIsInstance<ChatModeItem.Mode>().firstOrNull { it.mode.name == name } }
        waitFor("the $name mode in the mode box") { mode() != null }
        onEdt { combo.selectedItem = mode() }
        waitFor("the $name mode chosen") { window.project.service<ChatModeService>().currentMode.value.name == name }
    }

    /** Waits for a shown dialog titled [title] and returns it. */
    fun waitForDialog(title: String): JDialog {
        var found: JDialog? = null
        waitFor("the $title dialog") {
            found = onEdt { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title } }
            found != null
        }
        return found!!
    }

    /**
     * Waits for a shown message dialog whose text contains [messagePart], presses its button [button] and
     * returns the dialog's text.
     */
    fun answerDialog(messagePart: String, button: String, timeoutMs: Long = 30_000): String {
        var found: Pair<String, AbstractButton>? = null
        waitFor("a dialog saying '$messagePart' with button '$button'", timeoutMs) {
            found = onEdt {
                Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }.firstNotNullOfOrNull { dialog ->
                    val pane = components(dialog).filterIsInstance<JOptionPane>().firstOrNull() ?: return@firstNotNullOfOrNull null
                    val text = pane.message.toString()
                    val b = components(dialog).filterIsInstance<AbstractButton>().firstOrNull { it.text == button }
                    if (text.contains(messagePart) && b != null) text to b else null
                }
            }
            found != null
        }
        val (text, b) = found!!
        SwingUtilities.invokeLater { b.doClick() }
        return text
    }

    /** Right-clicks [component] at ([x], [y]), as a user does, and returns the menu it shows. */
    fun rightClick(component: Component, x: Int, y: Int): JPopupMenu = onEdt {
        for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) component.dispatchEvent(MouseEvent(component, id,
            System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3))
        MenuSelectionManager.defaultManager().selectedPath.firstOrNull() as? JPopupMenu ?: error("no menu shown")
    }

    /** Presses the key [keyCode] with [modifiers] in [component] (later, on the EDT: the key may open a modal dialog). */
    fun pressKey(component: Component, keyCode: Int, modifiers: Int = 0) = SwingUtilities.invokeLater {
        component.dispatchEvent(KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED))
    }

    /** Presses the key [keyCode] on the keyboard: it goes, through the event queue, to the component that has the focus then. */
    fun typeKey(keyCode: Int) = onEdt {
        val target = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: error("nothing has the focus")
        java.awt.Toolkit.getDefaultToolkit().systemEventQueue.postEvent(KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED))
    }

    /** The menu shown now (a right-click or Alt+Enter menu), once there is one. */
    fun shownMenu(): JPopupMenu {
        var menu: JPopupMenu? = null
        waitFor("a menu") { menu = onEdt { MenuSelectionManager.defaultManager().selectedPath.firstOrNull() as? JPopupMenu }; menu != null }
        return menu!!
    }

    /** Opens a menu with [open] until it offers [entry] (some join once the agent is ready), as a user tries again. */
    fun menuOffering(entry: String, open: () -> JPopupMenu): JPopupMenu {
        var menu: JPopupMenu? = null
        waitFor("'$entry' in the menu") {
            menu = open()
            entry in menuTexts(menu!!) || false.also { onEdt { MenuSelectionManager.defaultManager().clearSelectedPath() } }
        }
        return menu!!
    }

    /** The main window's menu [text] (File, VCS, ...). */
    fun mainMenu(project: Project, text: String): JMenu = onEdt {
        val bar = IdeHost.frame(project)!!.jMenuBar
        (0 until bar.menuCount).map { bar.getMenu(it) }.first { it.text == text }
    }

    /** The entries of [menu] (a main menu or a shown popup) as the user sees them. */
    fun menuTexts(menu: JComponent): List<String> = onEdt {
        if (menu is JMenu) menu.doClick(0)
        (if (menu is JMenu) menu.popupMenu else menu).components.filterIsInstance<JMenuItem>().map { it.text }
    }

    /** Opens [menu] and chooses its entry [path] (through submenus), as a click does; the entry runs later on the EDT. */
    fun chooseMenuItem(menu: JComponent, vararg path: String) {
        val item = onEdt {
            var element: JComponent = menu
            for (text in path) {
                if (element is JMenu) element.doClick(0) // opens it, which fills it
                val items = (if (element is JMenu) element.popupMenu else element).components.filterIsInstance<JMenuItem>()
                element = items.firstOrNull { it.text == text } ?: error("no '$text' in the menu: ${items.map { it.text }}")
            }
            (element as JMenuItem).also {
                check(it.isEnabled) { "'${it.text}' is disabled" }
                MenuSelectionManager.defaultManager().clearSelectedPath()
            }
        }
        SwingUtilities.invokeLater { item.doClick(0) }
    }

    /** Every component under [root]. */
    fun components(root: Component): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { components(it) } ?: emptyList())

    fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
