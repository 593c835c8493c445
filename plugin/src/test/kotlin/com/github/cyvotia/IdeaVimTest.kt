/*
 * Checks inline completion with IdeaVim enabled. It opens calc.py with the caret at the very end,
 * on the empty line after `def sub(a, b):`. It types characters as KEY_TYPED events sent straight
 * to the editor's content component. In normal mode those keys change no text and bring no
 * suggestion. `i` enters insert mode, so `    ret` yields the suggestion `urn a + b`, and Esc both
 * removes it and leaves insert mode.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import com.maddyhome.idea.vim.VimPlugin
import com.maddyhome.idea.vim.helper.CommandStateHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path

/** IdeaVim on: the editor starts in normal mode (no text, no suggestion), `i` enters insert mode, and IdeaVim's Esc removes the shown suggestion. */
@org.junit.jupiter.api.Order(4)
class IdeaVimTest {
    @Test
    fun `with IdeaVim on suggestions show only in insert mode and Vim's Esc hides them`() {
        val project = TestHost.openProject("vim-project", showWindow = true)
        val file = Files.writeString(Path.of(project.basePath!!).resolve("calc.py"), "def add(a, b):\n    return a + b\n\ndef sub(a, b):\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        VimPlugin.setEnabled(true)
        try {
            val editor: Editor = TestHost.openInEditor(project, file) { it.caretModel.moveToOffset(it.document.textLength) }
            fun type(text: String) = TestHost.onEdt {
                // Each character becomes one KEY_TYPED event with no key code, so IdeaVim reads it
                // as the typed character.
                for (ch in text) editor.contentComponent.dispatchEvent(
                    KeyEvent(editor.contentComponent, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
            }

            val before = TestHost.onEdt { editor.document.text }
            type("    re")
            // Compared with the text taken before typing; in normal mode the keys are Vim
            // commands, not text.
            assertEquals(before, TestHost.onEdt { editor.document.text }, "normal mode types no text")
            assertNull(TestHost.onEdt { InlineCompletionContext.getOrNull(editor) }, "no suggestion in normal mode")

            // The leading `i` switches to insert mode, and the rest is typed as text.
            type("i    ret")
            // `ret` already typed plus `urn a + b` gives `return a + b`, the body of `sub`.
            TestHost.waitFor("the grey suggestion in insert mode") { TestHost.onEdt { InlineCompletionContext.getOrNull(editor)?.textToInsert() } == "urn a + b" }

            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_ESCAPE)
            TestHost.waitFor("the suggestion removed") { TestHost.onEdt { InlineCompletionContext.getOrNull(editor) } == null }
            assertFalse(TestHost.onEdt { CommandStateHelper.inInsertMode(editor) }, "Esc returns to normal mode")
        } finally {
            // IdeaVim is turned off again even when an assertion above fails.
            VimPlugin.setEnabled(false)
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
