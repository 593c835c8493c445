package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files

/**
 * Inline completions: typing in an editor shows the agent's suggestion as grey text, and Tab inserts it and reports it accepted;
 * one typed over is reported rejected; Alt+\ asks as invoked, for the agent's alternatives. Each request names the document
 * version the agent last got, so a second suggestion in the same file still comes.
 */
@org.junit.jupiter.api.Order(2)
class CompletionTest {
    @Test
    fun `typing shows the agent's continuation as grey text and Tab inserts it`() {
        val project = TestHost.openProject("completion-project", showWindow = true)
        val file = Files.writeString(project.basePath!!.let { java.nio.file.Path.of(it) }.resolve("calc.py"),
            "def add(a, b):\n    return a + b\n\ndef sub(a, b):\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val editor: Editor = TestHost.onEdt {
                val vFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString())!!
                FileEditorManager.getInstance(project).openFile(vFile, true)
                FileEditorManager.getInstance(project).selectedTextEditor!!.also { it.caretModel.moveToOffset(it.document.textLength) }
            }
            fun type(text: String) = TestHost.onEdt {
                for (ch in text) {
                    editor.contentComponent.dispatchEvent(
                        KeyEvent(editor.contentComponent, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
                }
            }
            type("    ret")
            TestHost.waitFor("the grey suggestion") { TestHost.onEdt { InlineCompletionContext.getOrNull(editor)?.textToInsert() } == "urn a + b" }
            TestHost.waitFor("the suggestion drawn grey") { TestHost.onEdt { InlineCompletionFontUtils.color(editor) } in TestHost.ghostTextColors(editor) }

            IdeHost.performAction("InsertInlineCompletionAction", IdeHost.dataContext(project, CommonDataKeys.EDITOR to editor))

            TestHost.waitFor("the suggestion inserted") { TestHost.onEdt { editor.document.text }.endsWith("    return a + b") }
            assertEquals(null, TestHost.onEdt { InlineCompletionContext.getOrNull(editor) })
            // The agent is told which of its suggestions was shown and accepted (by the uuid it gave it).
            TestHost.waitFor("the agent to log the accepted suggestion") {
                Regex("completion shown: \\[(\\S+)]").findAll(TestHost.logText()).any { TestHost.logText().contains("completion accepted: [${it.groupValues[1]}]") }
            }

            // A suggestion typed over with other text is reported rejected.
            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_ENTER)
            TestHost.waitFor("a new line") { TestHost.onEdt { editor.document.text }.endsWith("a + b\n") }
            type("    ret")
            // The agent gives nothing for a request on another version of the document than the one it holds.
            TestHost.waitFor("the grey suggestion again") { TestHost.onEdt { InlineCompletionContext.getOrNull(editor)?.textToInsert() } == "urn a + b" }
            type("x")
            TestHost.waitFor("the agent to log the rejected suggestion") {
                Regex("completion shown: \\[(\\S+)]").findAll(TestHost.logText()).any { TestHost.logText().contains("completions rejected: [${it.groupValues[1]}]") }
            }

            // Alt+\ asks as invoked: the agent offers the continuations of both earlier lines, not only the nearest one.
            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_ENTER)
            type("    ret")
            TestHost.waitFor("the nearest line's continuation") { TestHost.onEdt { InlineCompletionContext.getOrNull(editor)?.textToInsert() } == "x" }
            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_BACK_SLASH, InputEvent.ALT_DOWN_MASK)
            TestHost.waitFor("both continuations") { TestHost.onEdt { InlineCompletionSession.getOrNull(editor)?.capture()?.variantsNumber } == 2 }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
