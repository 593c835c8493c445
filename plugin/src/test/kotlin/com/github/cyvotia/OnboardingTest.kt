/*
 * Checks the onboarding tool window in one project opened with a visible window, shared by both
 * tests through the companion's @BeforeAll and @AfterAll. The first test opens the guide from the
 * Tools menu, clicks through the pages by their button texts, and follows the configure page's
 * Settings link into the settings dialog, reusing SettingsTest's helpers to find and close it. The
 * second test calls the welcome page's status callback several times and checks that its hyperlink
 * listener count does not change. Pages and controls are looked up by walking the tool window's
 * components on the EDT and keeping only those that are showing.
 */
package com.github.cyvotia

import com.github.cyvotia.settings.ApplicationConfigurable
import com.github.cyvotia.onboarding.CopilotOnboardingToolWindow
import com.github.cyvotia.onboarding.KeyboardAccessibleLabel
import com.github.cyvotia.onboarding.pages.SuggestionsPage
import com.github.cyvotia.onboarding.pages.WelcomePage
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.idea.IdeHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.event.MouseEvent
import java.util.concurrent.TimeUnit
import javax.swing.JList
import javax.swing.SwingUtilities
import javax.swing.JButton
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The welcome tool window: registered when a project opens, opened from the Tools menu, paged by its buttons. */
@org.junit.jupiter.api.Order(30)
class OnboardingTest {
    companion object {
        /**
         * Set once by boot before any test runs, then read by toolWindow, so both tests share one
         * project.
         */
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("onboarding-project", showWindow = true)
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)
    }

    /**
     * Returns null until the tool window is registered for the project, which is why each test
     * waits on it first.
     */
    private fun toolWindow(): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(CopilotOnboardingToolWindow.ID)

    /**
     * Both page types can sit in the component tree at once; keeping only showing ones leaves the
     * page in front, so singleOrNull tells which page is displayed.
     */
    private fun shownPages() = TestHost.onEdt {
        TestHost.components(toolWindow()!!.component).filter { it.isShowing && (it is WelcomePage || it is SuggestionsPage) }
    }

    @Test
    fun `welcome guide opens from the Tools menu, Get Started turns to the suggestions page, and the configure page's link opens Settings on the plugin's root page`() {
        TestHost.waitFor("the welcome tool window") { toolWindow() != null }
        // Hiding the window first makes the later visibility check prove that the menu action
        // opened it, rather than finding it already open.
        TestHost.onEdt { toolWindow()!!.hide() }

        // clickToolsMenu returns a future; get blocks until the menu action completes and throws
        // if that takes more than 30 seconds.
        TestHost.clickToolsMenu(project, "copilot.welcomeGuide").get(30, TimeUnit.SECONDS)

        // singleOrNull gives null when zero or two pages show, so the wait passes only when
        // exactly the welcome page is in front.
        TestHost.waitFor("the welcome page shown") { TestHost.onEdt { toolWindow()!!.isVisible } && shownPages().singleOrNull() is WelcomePage }
        val start = TestHost.onEdt {
            TestHost.components(shownPages().single()).filterIsInstance<JButton>().first { it.isShowing && it.text == "Get Started" }
        }
        TestHost.onEdt { start.doClick() }
        TestHost.waitFor("the suggestions page shown") { shownPages().singleOrNull() is SuggestionsPage }
        assertTrue(TestHost.onEdt { shownPages().single().let { (it as SuggestionsPage).title.text.contains("Get code suggestions") } })

        // The suggestions page's next button and then the chat page's next button are found by
        // their bundle texts and clicked in that order.
        for (key in listOf("suggestions", "chat")) {
            val text = CopilotBundle.get("copilot.onboarding.$key.next.button")
            var next: JButton? = null
            TestHost.waitFor("the '$text' button") {
                // The whole tool window is searched rather than one page, because each click
                // changes which page is shown.
                next = TestHost.onEdt { TestHost.components(toolWindow()!!.component).filterIsInstance<JButton>().firstOrNull { it.isShowing && it.text == text } }
                next != null
            }
            TestHost.onEdt { next!!.doClick() }
        }
        var link: KeyboardAccessibleLabel? = null
        TestHost.waitFor("the configure page's settings link") {
            link = TestHost.onEdt {
                TestHost.components(toolWindow()!!.component).filterIsInstance<KeyboardAccessibleLabel>().firstOrNull { it.isShowing && it.text.contains("Settings") }
            }
            link != null
        }
        // invokeLater is used instead of a blocking onEdt call because the click opens the modal
        // settings dialog, and a blocking call would not return until the dialog closed.
        SwingUtilities.invokeLater { link!!.dispatchEvent(MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
        val dialog = SettingsTest.shownSettingsDialog()
        // The first JList in the dialog is its page list; its selection shows which configurable
        // the link opened.
        val selected = TestHost.onEdt { TestHost.components(dialog.contentPane).filterIsInstance<JList<*>>().first().selectedValue }
        assertTrue(selected is ApplicationConfigurable, "selected: $selected")
        // Pressing OK closes the dialog, so no dialog is left open for later tests.
        SettingsTest.pressOk(dialog)
    }

    @Test
    fun `status changes leave the welcome page's sign-in link one listener, so one click starts one sign-in`() {
        TestHost.waitFor("the welcome tool window") { toolWindow() != null }
        TestHost.clickToolsMenu(project, "copilot.welcomeGuide").get(30, TimeUnit.SECONDS)
        var page: WelcomePage? = null
        TestHost.waitFor("the welcome page") {
            page = TestHost.onEdt { TestHost.components(toolWindow()!!.component).filterIsInstance<WelcomePage>().firstOrNull() }
            page != null
        }
        // This listener count is the baseline before any status update.
        val listeners = TestHost.onEdt { page!!.content.hyperlinkListeners.size }
        val status = CopilotStatusService.getCurrentStatus()
        // The same status is delivered three times; if each call added a listener, the count would
        // rise by three.
        TestHost.onEdt { repeat(3) { page!!.onCopilotStatus(status.first, status.second) } }
        assertEquals(listeners, TestHost.onEdt { page!!.content.hyperlinkListeners.size })
    }
}
