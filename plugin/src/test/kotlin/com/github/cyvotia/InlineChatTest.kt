package com.github.cyvotia

import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.text.JTextComponent

/** Inline chat: opened at the caret with Ctrl+Shift+I, it sends the question to the agent and shows its answer; Esc closes it. */
@org.junit.jupiter.api.Order(26)
class InlineChatTest {
    @Test
    fun `the inline chat opened at the caret shows the agent's answer and Esc closes it`() {
        val project = TestHost.openProject("inline-chat", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.getFeatureFlags() != null }
        try {
            val file = Files.writeString(Path.of(project.basePath!!).resolve("greet.py"), "def greet(name):\n    return 'hi ' + name\n")
            val editor: Editor = TestHost.openInEditor(project, file) { it.caretModel.moveToOffset(it.document.getLineStartOffset(1)) }

            // Ctrl+Shift+I does nothing until the inline chat status (sign-in, flags) has arrived; like a user, try again.
            var polls = 0
            TestHost.waitFor("the inline chat") {
                TestHost.onEdt { InlineChatService.getInlineChat(editor)?.inlay } != null || false.also {
                    if (polls++ % 40 == 0) TestHost.pressKey(editor.contentComponent, KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
                }
            }
            val chat = TestHost.onEdt { InlineChatService.getInlineChat(editor)!! }
            TestHost.onEdt { assertTrue(chat.inlay!!.offset == editor.document.getLineStartOffset(1)) }

            val input = chat.chatInputPanel.inputComponent
            TestHost.onEdt {
                input.text = "what does greet return"
                input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
            }
            TestHost.waitFor("the agent's answer in the inline chat") {
                TestHost.onEdt { TestHost.components(chat).filterIsInstance<JTextComponent>().any { it.text.contains("what does greet return") && it.text.contains("You asked") } }
            }

            TestHost.onEdt { input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)) }
            TestHost.waitFor("the inline chat to close") { TestHost.onEdt { chat.inlay == null && chat.parent == null } }
            assertNull(TestHost.onEdt { InlineChatService.getInlineChat(editor) })
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
