/*
 * Both tests run inside inChatWindow. It opens a project with its window shown, waits for the
 * agent process, signs in if needed and opens the chat window. It then hands the project, tool
 * window and input area to the test body, and afterwards signs out only if it signed in and closes
 * the project however the body ends. The first test writes an exclusion pattern file under the
 * test home's agent folder and opens a file that matches it. It expects the exclusion banner, plus
 * an answer saying no workspace file matches; the pattern file is deleted afterwards. The second
 * test drags an editor tab onto the input with synthetic mouse events and expects a file chip for
 * it.
 */
package com.github.cyvotia

import com.github.cyvotia.chat.contentExclusion.ContentExclusionInfoPanel
import com.github.cyvotia.context.references.components.FileReferenceComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import org.junit.jupiter.api.Test
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * The agent chat window's aids: the banner over the input while the selected file is excluded (the agent does not read
 * it), an editor tab dropped on the input becoming a file chip.
 */
@org.junit.jupiter.api.Order(191)
class ChatWindowAidsTest {
    @Test
    fun `selecting an excluded file shows the banner above the chat input, and a prompt is answered without reading it`() = inChatWindow("exclusion-banner-project") { project, window, input ->
        Files.createDirectories(TestHost.home.resolve("agent"))
        // The pattern matches any file inside a folder named secrets at any depth, so
        // secrets/token.txt created below falls under it.
        Files.writeString(TestHost.home.resolve("agent/content-exclusion.txt"), "**/secrets/**\n")
        try {
            val file = Files.createDirectories(Path.of(project.basePath!!, "secrets")).resolve("token.txt")
            TestHost.openInEditor(project, Files.writeString(file, "not for the model\n"))
            TestHost.waitFor("the exclusion banner") {
                TestHost.onEdt { TestHost.components(window.component).any { it is ContentExclusionInfoPanel && it.isShowing } }
            }
            // The agent answers without reading it, though it is the current file.
            TestHost.sendPrompt(input, "What is in this file?")
            TestHost.waitFor("the answer without the excluded file") {
                // Every text component in the window is searched for the reply phrase, with no
                // filter on visibility.
                TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JTextComponent>().any { it.document.getText(0, it.document.length).contains("No file of the workspace matches") } }
            }
        } finally {
            Files.deleteIfExists(TestHost.home.resolve("agent/content-exclusion.txt"))
        }
    }

    @Test
    fun `an editor tab dropped on the chat input becomes a file chip`() = inChatWindow("tab-drop-project") { project, window, input ->
        TestHost.openInEditor(project, Files.writeString(Path.of(project.basePath!!, "Dropped.kt"), "class Dropped\n"))
        TestHost.onEdt {
            // The editor's tab pane is found by having a tab titled Dropped.kt, searching the
            // whole project frame, since the editor tabs are outside the chat tool window.
            val tabs = TestHost.components(IdeHost.frame(project)!!).filterIsInstance<JTabbedPane>()
                .first { t -> (0 until t.tabCount).any { t.getTitleAt(it) == "Dropped.kt" } }
            val tab = tabs.getBoundsAt((0 until tabs.tabCount).first { tabs.getTitleAt(it) == "Dropped.kt" })
            // The drop point, 5,5 inside the input, is converted into the tab pane's coordinates
            // because both events go to the tab pane, as a real drag keeps delivering mouse events
            // to the component where the press began.
            val target = SwingUtilities.convertPoint(input, Point(5, 5), tabs)
            // Only a press at the tab's centre and a release over the input are sent, with no drag
            // events between them, both with the left button.
            for ((id, at) in listOf(MouseEvent.MOUSE_PRESSED to Point(tab.centerX.toInt(), tab.centerY.toInt()), MouseEvent.MOUSE_RELEASED to target)) {
                tabs.dispatchEvent(MouseEvent(tabs, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1))
            }
        }
        TestHost.waitFor("the dropped file's chip") {
            TestHost.onEdt { TestHost.components(window.component).any { it is FileReferenceComponent && it.virtualFile.name == "Dropped.kt" } }
        }
    }

    private fun inChatWindow(name: String, block: (Project, ToolWindow, CopilotAgentInputTextArea) -> Unit) {
        val project = TestHost.openProject(name, showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            // An exception from the block still reaches the finally, so a failing test leaves
            // neither the sign-in nor the project open.
            block(project, window, input)
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
