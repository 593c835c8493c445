/*
 * Drives Sign In from the Tools menu down the enterprise-server branch. It checks that the
 * settings dialog asks for the server address and stores it, and that the device-code sign-in then
 * completes. The companion opens one project before the class's tests and closes it after them.
 * The test forces a signed-out state with an empty provider address, since the address is only
 * asked for while none is set. It restores both at the end so later tests start from the same
 * state.
 */
package com.github.cyvotia

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.IdeHost
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JTextField

/** Sign In first asks where to sign in: GitHub or an enterprise server. */
class SignInChoiceTest {
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("sign-in-choice-project")
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)
    }

    @Test
    fun `choosing an enterprise server in the Sign In dialog asks for its address while none is set, then goes on to the device flow`() {
        // Signing out waits for the logged-in Tools group, so it is only tried when signed in.
        if (GitHubService.getInstance().isSignedIn) TestHost.signOut(project)
        CopilotApplicationSettings.settings().authenticationProvider = ""
        TestHost.waitFor("the logged-out Tools menu group") { TestHost.toolsGroupId() == "copilot.toolsActionGroupLoggedOut" }
        val done = TestHost.clickToolsMenu(project, "copilot.signIn")
        val dialog = TestHost.waitForDialog("Sign In")
        // Only showing buttons count, so the check fails if a choice exists but is hidden; their
        // texts are read on the EDT as Swing requires.
        val choices = TestHost.onEdt { TestHost.components(dialog).filterIsInstance<AbstractButton>().filter { it.isShowing }.map { it.text } }
        assertTrue(choices.containsAll(listOf("Sign In", "Sign in to an enterprise server")), "choices: $choices")

        // chooseSignIn clicks later on the EDT, so this thread is free to wait for the settings
        // dialog the click opens.
        TestHost.chooseSignIn("Sign in to an enterprise server")
        val settings = SettingsTest.shownSettingsDialog()
        val address = SettingsTest.labelled<JTextField>(settings, "Authentication provider URL:")
        TestHost.onEdt { address.text = "https://ghe.example.com" }
        SettingsTest.pressOk(settings)
        assertEquals("https://ghe.example.com", CopilotApplicationSettings.settings().authenticationProvider)
        TestHost.answerDialog("How do you want to sign in?", "Sign in with a device code")
        TestHost.answerDialog("Your device code is", "Copy Code and Open")
        // The action's future ends only after its modal dialogs are answered, so it is awaited
        // after the last answer.
        done.get(30, TimeUnit.SECONDS)
        TestHost.waitFor("signed in") { GitHubService.getInstance().isSignedIn }
        assertTrue(TestHost.logText().contains("sign-in from ToolsMenu with GHE"))
        TestHost.signOut(project)
        // Reset so a later sign-in in the same JVM asks for GitHub again and not this server.
        CopilotApplicationSettings.settings().authenticationProvider = ""
    }
}
