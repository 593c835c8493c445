package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.text.JTextComponent

/**
 * The agent's client-side tools: in agent mode a command that the settings do not approve runs once the user confirms
 * it in the chat window, and the agent then opens the file it made; a command the user cancels does not run.
 */
@org.junit.jupiter.api.Order(5)
class ToolsTest {
    @Test
    fun `the agent runs a command only when the user confirms it, and opens the file it made`() {
        val project = TestHost.openProject("tools-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.waitFor("the plugin's tools registered") { TestHost.logText().contains("conversation/registerTools handled") }
            val (window, input) = TestHost.openChatWindow(project)
            val logStart = TestHost.logText().length
            val made = Path.of(project.basePath!!, "made.txt")
            TestHost.chooseChatMode(window, "Agent")
            fun confirm(prompt: String, button: String) {
                TestHost.sendPrompt(input, prompt)
                var found: JButton? = null
                // The message list follows the answer down to the confirmation, whose buttons are in view.
                TestHost.waitFor("the confirmation of the command in view") {
                    found = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JButton>().firstOrNull { it.isShowing && it.text == button && it.visibleRect.height == it.height } }
                    found != null
                }
                TestHost.onEdt { found!!.doClick() }
            }

            val cancelled = Path.of(project.basePath!!, "cancelled.txt")
            confirm("Please run `echo not wanted > cancelled.txt`", "Cancel")
            TestHost.waitFor("the answer to the cancelled command") {
                TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JTextComponent>().any { it.text.contains("cancelled by the user") } }
            }
            assertFalse(Files.exists(cancelled), "a cancelled command does not run")
            assertFalse(TestHost.logText().substring(logStart).contains("editor customization failed"), "the command's code block gets its colours")

            // A prompt longer than the window: the confirmation comes below the fold.
            confirm((1..40).joinToString("\n") { "- step $it" } + "\nPlease run `echo made by the agent > made.txt` and then open file made.txt", "Continue")
            TestHost.waitFor("the file the command made") { Files.exists(made) && Files.readString(made).trim() == "made by the agent" }
            TestHost.waitFor("the file open in the editor") {
                TestHost.onEdt { FileEditorManager.getInstance(project).openFiles.any { it.path == made.toString() } }
            }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
