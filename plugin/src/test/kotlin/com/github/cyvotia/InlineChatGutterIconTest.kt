package com.github.cyvotia

import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path

/** The inline chat gutter icon: a selection shows it on the selection's first line; a click on it opens the inline chat there. */
@org.junit.jupiter.api.Order(27)
class InlineChatGutterIconTest {
    @Test
    fun `a click on the gutter icon of a selection opens the inline chat`() {
        val project = TestHost.openProject("inline-chat-gutter", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.getFeatureFlags() != null }
        try {
            val file = Files.writeString(Path.of(project.basePath!!).resolve("calc.py"), "def add(a, b):\n    return a + b\n")
            val editor: Editor = TestHost.openInEditor(project, file)
            val gutter = TestHost.onEdt { (editor as EditorEx).gutterComponentEx }
            // Null when no highlighter carries a gutter icon; otherwise the line that holds the
            // first one.
            fun iconLine() = TestHost.onEdt { editor.markupModel.allHighlighters.firstOrNull { it.gutterIconRenderer != null }?.let { editor.document.getLineNumber(it.startOffset) } }

            // The icon comes once the file's inline chat status has arrived; like a user, select again until it shows.
            var polls = 0
            TestHost.waitFor("the gutter icon on the selection") {
                // `false.also` keeps the wait going until the icon shows. The selection is redone
                // on polls 0, 20, 40 and so on, so the first poll makes it.
                iconLine() != null || false.also {
                    if (polls++ % 20 == 0) TestHost.onEdt {
                        editor.selectionModel.removeSelection()
                        editor.selectionModel.setSelection(editor.document.getLineStartOffset(1), editor.document.getLineEndOffset(1))
                    }
                }
            }
            assertEquals(1, iconLine())

            TestHost.onEdt {
                val y = editor.logicalPositionToXY(editor.offsetToLogicalPosition(editor.document.getLineStartOffset(1))).y + 2
                // A single left click (click count 1) at x = 4 in the gutter.
                gutter.dispatchEvent(MouseEvent(gutter, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 4, y, 1, false, MouseEvent.BUTTON1))
            }
            TestHost.waitFor("the inline chat") { TestHost.onEdt { InlineChatService.getInlineChat(editor)?.inlay } != null }

            TestHost.onEdt { editor.selectionModel.removeSelection() }
            // The icon follows the selection, so with none left, `iconLine()` returns null.
            TestHost.waitFor("the gutter icon to go with the selection") { iconLine() == null }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
