/*
 * Opens a project with its main window shown and finds the assistant's status bar label by its
 * tooltip prefix. It checks that the tooltip moves from the signed-out text to Ready. It also
 * checks that a click on the label shows a popup listing the user with their status and Sign Out.
 * Every Swing read goes through onEdt, and each step that waits on the agent or a repaint is
 * polled. The project is closed in finally because the test opens its own frame.
 */
package com.github.cyvotia

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.idea.IdeHost
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JWindow

/** The status bar icon follows the sign-in status; a click opens the status actions. */
class StatusBarTest {
    @Test
    fun `the status bar icon follows sign-in and opens the status popup`() {
        val project = TestHost.openProject("status-bar-project", showWindow = true)
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            val frame = IdeHost.frame(project)!!
            var label: JLabel? = null
            TestHost.waitFor("the assistant's status bar icon") {
                // Searched again on each poll, since the icon may be added after the frame shows;
                // the first JLabel whose tooltip starts with "Assistant: " is taken.
                label = TestHost.onEdt { TestHost.components(frame.rootPane).filterIsInstance<JLabel>().firstOrNull { it.toolTipText?.startsWith("Assistant: ") == true } }
                label != null
            }
            // The signed-out tooltip is only checked when the test starts signed out; otherwise it
            // goes straight to Ready.
            if (!GitHubService.getInstance().isSignedIn) {
                TestHost.waitFor("the signed-out tooltip") { TestHost.onEdt { label!!.toolTipText } == "Assistant: Not signed in" }
                TestHost.signIn(project)
            }
            TestHost.waitFor("the signed-in tooltip") {
                // Both the status service and the tooltip must say Ready, so the check holds only
                // once the label has caught up.
                CopilotStatusService.getCurrentStatus().first == CopilotStatus.Ready && TestHost.onEdt { label!!.toolTipText } == "Assistant: Ready"
            }

            TestHost.onEdt {
                // The event is handed straight to the label's mouse listeners at (4, 4), inside
                // the label, with a click count of 1.
                val click = MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 4, 4, 1, false)
                label!!.mouseListeners.forEach { it.mouseClicked(click) }
            }
            var items: List<String> = emptyList()
            TestHost.waitFor("the status popup") {
                items = TestHost.onEdt {
                    // The popup is looked for in any showing JWindow, and its entries are read
                    // from every JList model by toString.
                    Window.getWindows().filterIsInstance<JWindow>().filter { it.isShowing }.flatMap { TestHost.components(it) }
                        .filterIsInstance<JList<*>>().flatMap { list -> (0 until list.model.size).map { list.model.getElementAt(it).toString() } }
                }
                items.isNotEmpty()
            }
            // USER is the name agentCommand tells the agent to sign in as.
            assertTrue(items.contains("${TestHost.USER} (status: Ready)"), items.toString())
            assertTrue(items.contains("Sign Out"), items.toString())
        } finally {
            IdeHost.closeProject(project)
        }
    }
}
