/*
 * Checks that a file matched by a content exclusion rule gets a clickable indicator in its editor,
 * and that the indicator's popup names the rule it matched. The rule file is written under
 * TestHost.home, and the excluded file is created, before the wait for the agent. The test opens
 * the file, clicks the first showing ActionButton in the editor component with synthetic mouse
 * events, and searches all windows for a label quoting the pattern. The rule file is deleted in
 * finally so later tests run without the rule.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel

/** Content exclusion (C9): a file the organisation's rules exclude gets a "blocked" icon in the editor's inspection widget. */
class ContentExclusionTest {
    @Test
    fun `an excluded file shows the blocked icon and a click tells the rule`() {
        val project = TestHost.openProject("exclusion-project", showWindow = true)
        Files.createDirectories(TestHost.home.resolve("agent"))
        Files.writeString(TestHost.home.resolve("agent/content-exclusion.txt"), "# organisation rules\n**/secrets/**\n")
        val file = Files.createDirectories(Path.of(project.basePath!!).resolve("secrets")).resolve("token.txt")
        Files.writeString(file, "not for the model\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        try {
            val editor = TestHost.onEdt {
                val vFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString())!!
                FileEditorManager.getInstance(project).openFile(vFile, true)
                FileEditorManager.getInstance(project).selectedTextEditor!!
            }
            // Keeps the button found by the last check, because the waitFor condition can only
            // return a Boolean.
            var button: ActionButton? = null
            TestHost.waitFor("the blocked icon in the inspection widget") {
                button = TestHost.onEdt { TestHost.components(editor.component).filterIsInstance<ActionButton>().firstOrNull { it.isShowing } }
                button != null
            }
            TestHost.onEdt {
                val b = button!!
                // Sends a press and then a release with button 1 at (5, 5), inside the button's
                // bounds.
                for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                    b.dispatchEvent(MouseEvent(b, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1))
                }
            }
            TestHost.waitFor("the reason popup") {
                TestHost.onEdt {
                    // The popup can be a window of its own, so every window's components are
                    // searched for the label.
                    Window.getWindows().flatMap { TestHost.components(it) }.filterIsInstance<JLabel>()
                        .any { it.isShowing && it.text.orEmpty().contains("**/secrets/**") }
                }
            }
        } finally {
            Files.deleteIfExists(TestHost.home.resolve("agent/content-exclusion.txt"))
            IdeHost.closeProject(project)
        }
    }
}
