/*
 * Opens one project for the class and reaches the plugin through user paths: Tools menu actions
 * found by id in whichever assistant group is shown, message-bus topics, and components found by
 * walking window trees on the EDT. Tests that change sign-in state record it first and restore it
 * in finally blocks, since sign-in is application-wide and shared with other test classes. Slow
 * effects such as agent replies, notifications and repaints are polled with waitFor rather than
 * awaited once. The Order annotation places this class among the ordered test classes.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.window.CopilotAgentToolWindowFactory
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.update.CopilotPluginUpdater
import com.intellij.ide.BrowserUtil
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import javax.swing.JEditorPane
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

/** The stand-in host loads plugin.xml, and the plugin's actions run from the menu groups it registers them in. */
@org.junit.jupiter.api.Order(3)
class StartupTest {
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("startup-project")
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)
    }

    @Test
    fun `documentation action runs from the Tools menu and opens the docs page`() {
        val actions = ActionManager.getInstance()
        // the plugin's group in the Tools menu: the signed-out or the signed-in one, whichever the state shows
        val action = IdeHost.actionsOfGroup(TestHost.toolsGroupId()!!).first { actions.getId(it) == "copilot.documentation" }

        // Run on the test thread; the test then reads the last address recorded in
        // BrowserUtil.opened.
        IdeHost.performAction(action, IdeHost.dataContext(project))

        assertEquals("https://docs.github.com/en/copilot", BrowserUtil.opened.last())
    }

    @Test
    fun `Log Diagnostics and Log CA Certificates from the Tools menu write the agent's answers to the IDE log and open it`() {
        // Both actions ask the agent for their reports, so it must be running first.
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        // Each future is awaited before the next click, so the two reports are written one after
        // the other.
        TestHost.clickToolsMenu(project, "copilot.logDiagnostics").get(30, TimeUnit.SECONDS)
        TestHost.clickToolsMenu(project, "copilot.logCertificates").get(30, TimeUnit.SECONDS)
        val log = TestHost.logText()
        // agentCommand passes home/agent as the agent's state folder, so the report must name that
        // exact path.
        assertTrue(log.contains("State folder: ${TestHost.home.resolve("agent")}"), "the diagnostics report")
        // The count must start with 1–9, so a report of "Using 0 CA Certificates:" fails.
        assertTrue(Regex("Using [1-9][0-9]* CA Certificates:").containsMatchIn(log), "the certificates")
        // The log opens in the editor after the actions end, so it is polled.
        TestHost.waitFor("the IDE log in the editor") {
            TestHost.onEdt { FileEditorManager.getInstance(project).selectedFiles.any { it.name == "idea.log" } }
        }
    }

    @Test
    fun `the chat window stays when signing in brings the agent's feature flags`() {
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val manager = ToolWindowManager.getInstance(project)
        TestHost.waitFor("the chat window") { TestHost.onEdt { manager.getToolWindow(CopilotAgentToolWindowFactory.ID) != null } }
        // Subscribed before signing in, so a flags message sent during sign-in is not missed; one
        // message is enough to release the latch.
        val flags = CountDownLatch(1)
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { flags.countDown() })
        val wasSignedIn = GitHubService.getInstance().isSignedIn
        if (wasSignedIn) TestHost.signOut(project)
        TestHost.signIn(project)
        try {
            assertTrue(flags.await(30, TimeUnit.SECONDS), "the agent's feature flags")
            // the flags' listeners act later on the EDT
            Thread.sleep(500)
            assertTrue(TestHost.onEdt { manager.getToolWindow(CopilotAgentToolWindowFactory.ID) != null }, "the chat window after the flags")
        } finally {
            connection.disconnect()
            // Waits for sign-in to finish even when an assertion failed, so the sign-out below
            // finds the logged-in group.
            TestHost.waitFor("signed in") { GitHubService.getInstance().isSignedIn }
            if (!wasSignedIn) TestHost.signOut(project)
        }
    }

    @Test
    fun `an update notice that comes before the main window shows is shown in it once it does`() {
        val id = CopilotPlugin.COPILOT_ID.idString
        // A one-entry update list in a temp file; the updater reads it from the path set in its
        // system property.
        val list = Files.createTempFile("updates", ".xml")
        Files.writeString(list, "<plugins><plugin id=\"$id\" version=\"99.0.0.20251218\" url=\"https://example.com/updates/cyvotia.zip\"/></plugins>")
        System.setProperty(CopilotPluginUpdater.UPDATES_URL_PROPERTY, list.toString())
        try {
            // queue runs the check as a background task, so the notification is polled for.
            CopilotPluginUpdater.CheckUpdatesTask(project).queue()
            // it names the version in the plugin's descriptor
            TestHost.waitFor("the update notification") { NotificationsManagerImpl.all.any { it.content.startsWith("Version 99.0.0.20251218 is available; you have 1.0.0.") } }
        } finally {
            // Cleared in finally so later update checks do not read this list.
            System.clearProperty(CopilotPluginUpdater.UPDATES_URL_PROPERTY)
        }
        // the project's main window shows now
        IdeHost.openProject(Path.of(project.basePath!!), showWindow = true)
        TestHost.waitFor("the update notice in the main window") {
            TestHost.onEdt {
                TestHost.components(IdeHost.frame(project)!!.layeredPane).any { it is JEditorPane && it.isShowing && it.text.contains("Version 99.0.0.20251218 is available") }
            }
        }
        // the balloon is as tall as its text wrapped at its width, so the download link at the end shows
        val notice = TestHost.onEdt { TestHost.components(IdeHost.frame(project)!!.layeredPane).filterIsInstance<JEditorPane>().last { it.text.contains("download</a>") } }
        // A height below the preferred height means the pane is clipped and the link at the end of
        // its text is hidden.
        TestHost.onEdt { assertTrue(notice.height >= notice.preferredSize.height, "the download link is cut off") }
        // clicking "download" opens the download address in the browser
        TestHost.onEdt {
            // Maps the document offset of "download" to view coordinates and moves 2 px right and
            // down, so the click lands inside the link text rather than on its edge.
            val at = notice.modelToView2D(notice.document.getText(0, notice.document.length).indexOf("download")).bounds.location.apply { translate(2, 2) }
            // One click of button 1 is sent straight to the pane with dispatchEvent, not through
            // the event queue.
            notice.dispatchEvent(MouseEvent(notice, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, at.x, at.y, 1, false, MouseEvent.BUTTON1))
        }
        TestHost.waitFor("the download address opened") { BrowserUtil.opened.lastOrNull() == "https://example.com/updates/cyvotia.zip" }
    }
}
