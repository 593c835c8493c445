/*
 * Runs an agent-mode edit of notes.txt and settles the diff blocks it leaves in the editor: the
 * first block is kept, the second undone, and the file is then saved with Ctrl+S. The prompt turns
 * alpha/same/gamma into ALPHA/same/GAMMA, so the two changed lines sit on either side of the
 * unchanged middle line. settleBlockAt hovers a block's line until DiffService reports visible
 * buttons, then runs the given action with a data context bound to the editor.
 */
package com.github.cyvotia

import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path

/** An agent-mode edit of a file is shown as diff blocks in its editor; the Keep and Undo actions settle them one by one, and Ctrl+S saves the result. */
@org.junit.jupiter.api.Order(45)
class DiffBlockTest {
    @Test
    fun `Keep keeps the agent's first changed block and Undo puts back the old text of the next`() {
        val project = TestHost.openProject("diff-block-project", showWindow = true)
        val path = Path.of(project.basePath!!, "notes.txt")
        Files.writeString(path, "alpha\nsame\ngamma")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            TestHost.chooseChatMode(window, "Agent")
            TestHost.sendPrompt(input, "Please edit file notes.txt to ALPHA\nsame\nGAMMA")

            val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())!!
            // The selected editor is read only after this wait, and it is taken to be the editor
            // of notes.txt.
            TestHost.waitFor("the agent's edit shown as a diff in the editor") { TestHost.onEdt { DiffService.getInstance(project).hasPendingDiff(file) } }
            val editor = TestHost.onEdt { FileEditorManager.getInstance(project).selectedTextEditor!! }
            val context = IdeHost.dataContext(project, CommonDataKeys.EDITOR to editor)
            // The agent's new line is painted on the background of its highlighter.
            TestHost.onEdt {
                val c = editor.contentComponent
                // Paints the editor's content component into an RGB image so a single pixel's
                // colour can be read.
                val image = java.awt.image.BufferedImage(c.width, c.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
                c.paint(image.graphics)
                val green = editor.markupModel.allHighlighters.first().getTextAttributes(editor.colorsScheme)!!.backgroundColor!!
                // Samples a point three pixels in from the right edge and two pixels below the top
                // of the first line.
                assertEquals(green.rgb, image.getRGB(c.width - 3, editor.logicalPositionToXY(LogicalPosition(0, 0)).y + 2))
            }
            // The mouse over a changed line shows that block's Keep and Undo; the shortcuts act on it.
            fun settleBlockAt(line: String, actionId: String) {
                TestHost.waitFor("Keep and Undo over '$line'") {
                    TestHost.onEdt {
                        // The line is found by its text in the current document, so it is still
                        // found after the first block settles. The y value is one pixel below the
                        // line's top.
                        val y = editor.logicalPositionToXY(LogicalPosition(editor.document.text.lines().indexOf(line), 0)).y + 1
                        val c = editor.contentComponent
                        // A move with no button pressed at x = 5; it is sent again on each check
                        // until the buttons show.
                        c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, y, 0, false))
                    }
                    TestHost.onEdt { DiffService.getInstance(project).getDiffHandler(file)?.hasBlockWithVisibleButtons() == true }
                }
                // Runs the Keep or Undo action through the editor's data context after the wait.
                IdeHost.performAction(actionId, context)
            }
            settleBlockAt("ALPHA", "copilot.diffBlock.accept")
            settleBlockAt("GAMMA", "copilot.diffBlock.discard")

            TestHost.waitFor("both blocks settled") { TestHost.onEdt { !DiffService.getInstance(project).hasPendingDiff(file) } }
            // ALPHA was kept and GAMMA was undone back to gamma, while the middle line was never
            // changed, which gives "ALPHA\nsame\ngamma".
            assertEquals("ALPHA\nsame\ngamma", TestHost.onEdt { editor.document.text })
            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK)
            // The disk copy matches only after the save; the check reads the file itself, not the
            // editor.
            TestHost.waitFor("the settled text saved by Ctrl+S") { Files.readString(path) == "ALPHA\nsame\ngamma" }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
