/*
 * Runs against one shared project, opened in boot, which waits until the agent runs and reports
 * the user as signed out. The tests run in @Order sequence and depend on each other's outcome: 2
 * signs in, 3 relies on that, 4 signs out, 7 signs in again, and 8 and 9 rely on the agent keeping
 * the sign-in across restarts. Agent processes are found among this JVM's children by their
 * command line. The agent's behavior is observed through notifications, the clipboard,
 * BrowserUtil.opened and the text of the IDE log.
 */
package com.github.cyvotia

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.ide.BrowserUtil
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JButton

/**
 * The agent link: the plugin starts `stubs/agent` when the project opens, signs in and out through it from
 * the Tools menu, shows its status and user, turns its message requests into notifications, writes its log
 * lines to the IDE log, restarts it after a crash and gives up on one that keeps ending. The methods run in order:
 * they share one agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@org.junit.jupiter.api.Order(1) // the agent sends its one show-message request to the first project that opens
class AgentTest {
    /**
     * State shared by all the ordered tests; project is set in boot before any test reads it.
     */
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            TestHost.boot()
            project = TestHost.openProject("agent-project", showWindow = true)
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            // Three signals must agree before any test starts: a non-null agent status, a current
            // status of NotSignedIn, and the logged-out Tools group. The cast requires
            // GitHubService to be an AgentGitHubService.
            TestHost.waitFor("the sign-in state from the agent") {
                (GitHubService.getInstance() as com.github.cyvotia.lang.agent.AgentGitHubService).status != null &&
                    CopilotStatusService.getCurrentStatus().first == CopilotStatus.NotSignedIn && toolsGroupId() == "copilot.toolsActionGroupLoggedOut"
            }
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)

        /**
         * A getter, so the ActionManager is fetched each time it is used.
         */
        private val actions get() = ActionManager.getInstance()

        fun toolsGroupId(): String? = TestHost.toolsGroupId()

        fun clickToolsMenu(actionId: String): CompletableFuture<*> = TestHost.clickToolsMenu(project, actionId)

        /** The text the status item shows in the Tools menu group. */
        fun statusItemText(): String {
            // The item is looked up by id in the current Tools group; the !! fails if there is no
            // group id.
            val item: AnAction = IdeHost.actionsOfGroup(toolsGroupId()!!).first { actions.getId(it) == "copilot.statusItem" }
            val presentation = Presentation()
            // update writes into a fresh Presentation at the MAIN_MENU place; a null text becomes
            // an empty string.
            item.update(AnActionEvent.createEvent(IdeHost.dataContext(project), presentation, ActionPlaces.MAIN_MENU, null, null))
            return presentation.text.orEmpty()
        }

        fun signedIn() = GitHubService.getInstance().isSignedIn

        /** Signs in by the device flow from the Tools menu; returns the device-code dialog's text. */
        fun signInFromToolsMenu(): String {
            val codeDialog = TestHost.signIn(project)
            // Waits for both the sign-in flag and the Ready status, so the tests that follow start
            // fully signed in.
            TestHost.waitFor("signed in") { signedIn() && CopilotStatusService.getCurrentStatus().first == CopilotStatus.Ready }
            return codeDialog
        }
    }

    @Test
    @Order(1)
    fun `a cancelled sign-in leaves the user signed out`() {
        assertFalse(signedIn())
        // The count of opened pages is taken first, so the check can show that the cancelled
        // sign-in opened nothing.
        val opened = BrowserUtil.opened.size
        val done = clickToolsMenu("copilot.signIn")
        TestHost.chooseSignIn("Sign In")
        TestHost.answerDialog("How do you want to sign in?", "Sign in with a device code")
        TestHost.answerDialog("Your device code is", "Cancel")
        // Waits up to 30 seconds for the menu action to finish after the dialogs are answered.
        done.get(30, TimeUnit.SECONDS)

        // A fixed pause gives a late sign-in time to appear, because the absence of a sign-in
        // cannot be polled for.
        Thread.sleep(500)
        assertFalse(signedIn())
        assertEquals(opened, BrowserUtil.opened.size, "no verification page opened")
        TestHost.waitFor("the logged-out Tools menu group") { toolsGroupId() == "copilot.toolsActionGroupLoggedOut" }
        assertTrue(TestHost.logText().contains("device sign-in cancelled"))
    }

    @Test
    @Order(2)
    fun `sign in by device flow from the Tools menu shows the code and the address and signs in as the local user`() {
        val notifications = NotificationsManagerImpl.all.size
        val codeDialog = signInFromToolsMenu()

        // For example, a dialog reading "code is WXYZ-0987" yields "WXYZ-0987". The address is the
        // first token without whitespace after "Open ".
        val code = Regex("code is ([A-Z0-9]{4}-[A-Z0-9]{4})").find(codeDialog)!!.groupValues[1]
        val address = Regex("Open (\\S+) and enter").find(codeDialog)!!.groupValues[1]
        assertEquals(address, BrowserUtil.opened.last(), "the verification page is opened")
        assertEquals(code, CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor), "the code is copied")
        assertEquals(TestHost.USER, (GitHubService.getInstance() as com.github.cyvotia.lang.agent.AgentGitHubService).status.user)
        TestHost.waitFor("the signed-in notification") {
            // drop skips the notifications that existed before the sign-in, so an older message
            // cannot satisfy the wait.
            NotificationsManagerImpl.all.drop(notifications).any { it.content.contains("Signed in as ${TestHost.USER}") }
        }
    }

    @Test
    @Order(3)
    fun `the status item shows the signed-in user and the Tools menu follows the sign-in state`() {
        assertTrue(signedIn())
        TestHost.waitFor("the logged-in Tools menu group") { toolsGroupId() == "copilot.toolsActionGroupLoggedIn" }
        // The signed-in item reads the user, then the status in parentheses.
        assertEquals("${TestHost.USER} (status: Ready)", statusItemText())
        val ids = IdeHost.actionsOfGroup("copilot.toolsActionGroupLoggedIn").mapNotNull { actions.getId(it) }
        assertTrue("copilot.signOut" in ids)
        assertFalse("copilot.signIn" in ids)
    }

    @Test
    @Order(4)
    fun `sign out from the Tools menu`() {
        assertTrue(signedIn())
        val done = clickToolsMenu("copilot.signOut")
        TestHost.answerDialog("Sign out of GitHub?", "Sign Out")
        done.get(30, TimeUnit.SECONDS)

        // The agent's status notification may be handled after its answer: the menu settles on "Not signed in".
        TestHost.waitFor("signed out, the Tools menu reading Not signed in") {
            // statusItemText is read again on each poll, so the wait ends only when the menu text
            // has settled.
            !signedIn() && toolsGroupId() == "copilot.toolsActionGroupLoggedOut" && statusItemText() == "Status: Not signed in"
        }
        assertTrue("copilot.signIn" in IdeHost.actionsOfGroup("copilot.toolsActionGroupLoggedOut").mapNotNull { actions.getId(it) })
    }

    @Test
    @Order(5)
    fun `the agent's show-message request becomes a notification whose action answers it`() {
        TestHost.waitFor("the agent's message as a notification") {
            NotificationsManagerImpl.all.any { it.content == TestHost.AGENT_MESSAGE }
        }
        // Takes the most recent matching notification, whose actions must be exactly OK and then
        // Dismiss, in that order.
        val notification = NotificationsManagerImpl.all.last { it.content == TestHost.AGENT_MESSAGE }
        assertEquals(listOf("OK", "Dismiss"), notification.actions.map { it.templatePresentation.text })

        // The balloon in the main window has a button per action; press "OK".
        val frame = IdeHost.frame(project)!!
        // Searches the frame's layered pane and takes the last showing button labelled "OK" in
        // component order.
        val ok = TestHost.onEdt {
            TestHost.components(frame.layeredPane).filterIsInstance<JButton>().last { it.text == "OK" && it.isShowing }
        }
        TestHost.onEdt { ok.doClick() }
        TestHost.waitFor("the agent to log the answer") { TestHost.logText().contains("showMessageRequest answered: action 'OK'") }
    }

    @Test
    @Order(6)
    fun `the agent's log lines reach the IDE log`() {
        // refreshStatus leads the agent to handle checkStatus, whose timing line is what the regex
        // looks for; the bracket is escaped.
        GitHubService.getInstance().refreshStatus().get(30, TimeUnit.SECONDS)
        TestHost.waitFor("the agent's log line in idea.log") { Regex("\\[agent] checkStatus handled in").containsMatchIn(TestHost.logText()) }
    }

    @Test
    @Order(7)
    fun `a crashed agent is restarted and set up again`() {
        // Test 4 signed out, so the test signs in again; the check below can then show that the
        // sign-in survives the crash.
        signInFromToolsMenu()
        val before = agentProcesses()
        assertEquals(1, before.size, "one agent process")
        // Counts the agent messages before the crash, so a higher count afterwards proves that the
        // new process sent its own.
        val messages = NotificationsManagerImpl.all.count { it.content == TestHost.AGENT_MESSAGE }

        before.single().destroyForcibly()

        // Exactly one agent process must be running, with a pid different from the killed one.
        TestHost.waitFor("a new agent process") { agentProcesses().let { it.size == 1 && it.single().pid() != before.single().pid() } }
        // The new process was initialized again (it sends its message request after `initialized`) and answers.
        TestHost.waitFor("the new agent to be set up") {
            NotificationsManagerImpl.all.count { it.content == TestHost.AGENT_MESSAGE } > messages
        }
        // The newest message notification is not expired, so the repeated request is still shown
        // to the user.
        assertFalse(NotificationsManagerImpl.all.last { it.content == TestHost.AGENT_MESSAGE }.isExpired, "the repeated request is shown")
        assertTrue(GitHubService.getInstance().refreshStatus().get(30, TimeUnit.SECONDS).isSignedIn, "the sign-in is kept by the agent")
        assertNotEquals(before.single().pid(), agentProcesses().single().pid())
        assertTrue(TestHost.logText().contains("agent process restarted"))
        // the crash is reported to the new agent's error telemetry, which logs it
        TestHost.waitFor("the crash reported to the agent") { TestHost.logText().contains("exception reported from") }
    }

    @Test
    @Order(8)
    fun `a request made while a new agent starts reaches it after setEditorInfo`() {
        val before = agentProcesses().single()
        // The log length is taken before the kill, so handled() reads only the lines written after
        // it.
        val logged = TestHost.logText().length
        before.destroyForcibly()
        TestHost.waitFor("a new agent process") { agentProcesses().let { it.size == 1 && it.single().pid() != before.pid() } }
        // asked before the new agent has answered initialize, so the request waits for the handshake
        GitHubService.getInstance().refreshStatus().get(30, TimeUnit.SECONDS)
        // Collects, in log order, the method names from each "[agent] <name> handled in" line.
        fun handled() = Regex("\\[agent] (\\S+) handled in").findAll(TestHost.logText().substring(logged)).map { it.groupValues[1] }.toList()
        TestHost.waitFor("the agent's log of the request") { "checkStatus" in handled() }
        // initialize and then setEditorInfo must be the first two handled methods, so the earlier
        // status request waited for both.
        assertEquals(listOf("initialize", "setEditorInfo"), handled().take(2), "handled: ${handled()}")
    }

    @Test
    @Order(9)
    fun `an agent that ends at once is given up after ten starts`() {
        val command = System.getProperty("cyvotia.agent.command")
        // Replaces the agent command with "java -version", which exits at once. The java path is
        // quoted so that a path with spaces still works.
        System.setProperty("cyvotia.agent.command", "\"${File(System.getProperty("java.home"), "bin/java").path}\" -version")
        try {
            // Killing the current agent makes the plugin restart it with the replacement command
            // until it gives up.
            agentProcesses().single().destroyForcibly()
            // Uses a longer timeout of 60_000, since giving up takes many failed starts.
            TestHost.waitFor("the agent given up", 60_000) { CopilotStatusService.getCurrentStatus().first == CopilotStatus.AgentBroken }
            assertTrue(TestHost.logText().contains("too many restart attempts"))
        } finally {
            // The original command is put back even if the wait fails, and a new agent is started
            // so the run can go on.
            System.setProperty("cyvotia.agent.command", command)
            TestHost.startAgent()
        }
        TestHost.waitFor("the agent started again") { CopilotAgentProcessService.getInstance().isRunning && agentProcesses().size == 1 }
        // The agent started after giving up still reports the sign-in made in test 7.
        assertTrue(GitHubService.getInstance().refreshStatus().get(30, TimeUnit.SECONDS).isSignedIn, "the sign-in is kept by the agent")
    }

    /**
     * Matches the fully qualified class name in the command line; orElse("") skips processes whose
     * command line cannot be read.
     */
    private fun agentProcesses(): List<ProcessHandle> = ProcessHandle.current().children()
        .filter { it.isAlive && it.info().commandLine().orElse("").contains("com.github.cyvotia.agentstub.MainKt") }
        .toList()
}
