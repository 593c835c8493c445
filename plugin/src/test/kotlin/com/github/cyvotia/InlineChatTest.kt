package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.message.actions.CopyMessageContentsAction
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.diff.actions.AcceptAllChangesAction
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.maddyhome.idea.vim.VimPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.KeyboardFocusManager
import java.awt.datatransfer.DataFlavor
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * Inline chat: opened on a selection with Ctrl+Shift+I, it sits above the selection, its input takes the
 * keys, it sends the question in the chosen mode and grows with the agent's answer, whose rating and copy work; a
 * change it answers with is shown as a diff and applied, or opened in a diff tab and kept there; Esc in its open mode
 * list closes the list, Esc in its input closes it (with IdeaVim on too), and so does Esc in its diff viewer (IdeaVim on).
 */
@org.junit.jupiter.api.Order(26)
class InlineChatTest {
    @Test
    fun `the inline chat opened on a selection answers there and Esc closes it`() {
        val project = TestHost.openProject("inline-chat", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        TestHost.waitFor("the agent's feature flags") { FeatureFlagManager.getFeatureFlags() != null }
        try {
            val text = "def add(a, b):\n    return a + b\n\n\ndef sub(a, b):\n    return a - b\n"
            val file = Files.writeString(Path.of(project.basePath!!).resolve("calc.py"), text)
            val editor: Editor = TestHost.openInEditor(project, file) {
                // From the name on, so the change applied below replaces the text around the chat's place.
                it.selectionModel.setSelection(it.document.getLineStartOffset(4) + 4, it.document.getLineEndOffset(5))
            }

            // Ctrl+Shift+I does nothing until the inline chat status (sign-in, flags) has arrived; like a user, try again.
            var polls = 0
            TestHost.waitFor("the inline chat") {
                TestHost.onEdt { InlineChatService.getInlineChat(editor)?.inlay } != null || false.also {
                    if (polls++ % 40 == 0) TestHost.pressKey(editor.contentComponent, KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
                }
            }
            var chat = TestHost.onEdt { InlineChatService.getInlineChat(editor)!! }
            fun lineY(line: Int) = TestHost.onEdt { editor.logicalPositionToXY(editor.offsetToLogicalPosition(editor.document.getLineStartOffset(line))).y }
            TestHost.onEdt { assertEquals(editor.document.getLineStartOffset(4) + 4, chat.inlay!!.offset) }
            // It sits between the line above the selection and the selection, which the editor moves down below it.
            TestHost.waitFor("the inline chat above the selection") {
                TestHost.onEdt { chat.inlay!!.bounds!!.let { it.height > 0 && it.y >= lineY(3) + editor.lineHeight && it.y + it.height <= lineY(4) } }
            }

            // The mode picker shows the inline chat's mode (Ask), and the input its placeholder.
            var input = chat.chatInputPanel.inputComponent
            TestHost.waitFor("the mode and its placeholder") {
                TestHost.onEdt {
                    (chat.chatInputPanel.inlineChatModePicker.combobox.selectedItem as? ChatModeItem.Mode)?.mode?.name == "Ask" &&
                        input.getEmptyText().text == CopilotBundle.get("copilot.chat.inline.placeholder.ask")
                }
            }

            // Typing and Backspace act on the input, not on the file under it.
            // Straight to the input, as to the focus owner (a window without focus here gets no focus owner).
            fun send(e: KeyEvent) = KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(input, e)
            fun key(code: Int, modifiers: Int = 0) = send(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED))
            fun type(text: String) = text.forEach { send(KeyEvent(input, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, it)) }
            TestHost.onEdt {
                type("what does sub returnx")
                key(KeyEvent.VK_BACK_SPACE)
            }
            TestHost.waitFor("the question in the input") { TestHost.onEdt { input.text } == "what does sub return" }
            assertEquals(text, TestHost.onEdt { editor.document.text })

            TestHost.onEdt { key(KeyEvent.VK_ENTER) }
            fun answer() = TestHost.components(chat).filterIsInstance<JTextComponent>().firstOrNull { it.text.contains("You asked") }
            TestHost.waitFor("the agent's answer in the inline chat") { TestHost.onEdt { answer()?.text?.contains("what does sub return") == true } }
            // The panel grows with the answer until all of it shows.
            TestHost.waitFor("the whole answer shown") {
                TestHost.onEdt {
                    val a = answer()!!
                    val r = SwingUtilities.convertRectangle(a.parent, a.bounds, chat)
                    (a.height >= a.preferredSize.height && r.y + r.height <= chat.height)
                }
            }
            assertEquals(text, TestHost.onEdt { editor.document.text })
            // Its second paragraph is drawn at the start of a line below the first.
            TestHost.waitFor("the answer's second paragraph on a line of its own") {
                TestHost.onEdt {
                    val a = answer()!!
                    val t = a.document.getText(0, a.document.length)
                    val next = Regex("words\\)\\.\\s*\\S").find(t)?.range?.last ?: return@onEdt false
                    a.modelToView2D(next).let { second -> a.modelToView2D(t.indexOf("You asked")).let { second.y > it.y && second.x == it.x } }
                }
            }

            // Its rating reaches the agent, and copy puts the answer on the clipboard.
            fun button(action: Class<*>) = TestHost.onEdt { TestHost.components(chat).filterIsInstance<ActionButton>().first { action.isInstance(it.getAction()) } }
            TestHost.onEdt { button(HelpfulAction::class.java).click() }
            TestHost.waitFor("the agent to record the rating") { Regex("turn \\S+ rated 1").containsMatchIn(TestHost.logText()) }
            TestHost.waitFor("the copy button") { TestHost.onEdt { button(CopyMessageContentsAction::class.java).isShowing } }
            TestHost.onEdt { button(CopyMessageContentsAction::class.java).click() }
            TestHost.waitFor("the answer on the clipboard") {
                CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor).orEmpty().contains("what does sub return")
            }

            // A follow-up asking for a change shows it as a diff; Apply All puts it into the file.
            TestHost.onEdt {
                type("rename sub to subtract")
                key(KeyEvent.VK_ENTER)
            }
            fun named(key: String) = TestHost.onEdt {
                TestHost.components(chat).filterIsInstance<ActionButton>().firstOrNull { it.getAction().templatePresentation.text == CopilotBundle.get(key) }
            }
            TestHost.waitFor("the answer's diff") { TestHost.onEdt { chat.chatInputPanel.chatSessionController.lastActiveResponseComponent?.hasDiff() == true } }
            TestHost.onEdt { named("copilot.chat.inline.show.diff.action")!!.click() }
            TestHost.waitFor("Apply All") { named("copilot.chat.inline.apply.all.diffs.action")?.let { TestHost.onEdt { it.isShowing } } == true }
            TestHost.onEdt { named("copilot.chat.inline.apply.all.diffs.action")!!.click() }
            TestHost.waitFor("the change applied") { TestHost.onEdt { editor.document.text } == text.replace("sub(", "subtract(") }

            // Another change opened in a diff tab is kept with the tab's Keep All, which closes the tab.
            val applied = TestHost.onEdt { chat.chatInputPanel.chatSessionController.lastActiveResponseComponent }
            TestHost.onEdt {
                type("rename add to plus")
                key(KeyEvent.VK_ENTER)
            }
            TestHost.waitFor("the second answer's diff") {
                TestHost.onEdt { chat.chatInputPanel.chatSessionController.lastActiveResponseComponent.let { it !== applied && it?.hasDiff() == true } }
            }
            TestHost.onEdt { named("copilot.chat.inline.show.diff.action")!!.click() }
            TestHost.waitFor("Open Diff") { named("copilot.chat.inline.open.diff.tab.action")?.let { TestHost.onEdt { it.isShowing } } == true }
            TestHost.onEdt { named("copilot.chat.inline.open.diff.tab.action")!!.click() }
            fun keepAll() = TestHost.onEdt {
                TestHost.components(IdeHost.frame(project)!!).filterIsInstance<ActionButton>().firstOrNull { it.getAction() is AcceptAllChangesAction && it.isShowing }
            }
            TestHost.waitFor("Keep All in the diff tab") { keepAll()?.isEnabled == true }
            TestHost.onEdt { keepAll()!!.click() }
            TestHost.waitFor("the diff tab closed") { TestHost.onEdt { FileEditorManager.getInstance(project).openFiles.none { it is ChainDiffVirtualFile } } }
            assertEquals(text.replace("sub(", "subtract(").replace("add(", "plus("), Files.readString(file))

            // Esc in the open mode list closes the list only.
            val modes = chat.chatInputPanel.inlineChatModePicker.combobox
            val arrow = TestHost.onEdt { TestHost.components(modes).filterIsInstance<JButton>().first() }
            TestHost.onEdt { arrow.dispatchEvent(MouseEvent(arrow, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1)) }
            TestHost.waitFor("the mode list open") { TestHost.onEdt { modes.isPopupVisible && modes.isFocusOwner } }
            TestHost.typeKey(KeyEvent.VK_ESCAPE)
            TestHost.waitFor("the mode list closed") { TestHost.onEdt { !modes.isPopupVisible } }
            assertTrue(TestHost.onEdt { InlineChatService.getInlineChat(editor) === chat && chat.inlay != null })

            // One Esc pressed in its input closes it, with IdeaVim on too (Vim's Esc is the editor's own), though the editor
            // holds a selection (the editor's own Esc drops that), and leaves no empty block behind.
            VimPlugin.setEnabled(true)
            TestHost.onEdt { editor.selectionModel.setSelection(0, 3); input.requestFocus() }
            TestHost.waitFor("the input's focus") { TestHost.onEdt { input.isFocusOwner } }
            TestHost.pressKey(input, KeyEvent.VK_ESCAPE)
            TestHost.waitFor("the inline chat to close") { TestHost.onEdt { chat.inlay == null && chat.parent == null } }
            assertNull(TestHost.onEdt { InlineChatService.getInlineChat(editor) })
            assertTrue(TestHost.onEdt { editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength).isEmpty() })

            // Opened again (IdeaVim still on) with a change shown as a diff, Esc pressed in the diff viewer closes it (Vim takes
            // Esc only in the editors of files), and nothing is logged.
            TestHost.pressKey(editor.contentComponent, KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
            TestHost.waitFor("the inline chat opened again") { TestHost.onEdt { InlineChatService.getInlineChat(editor)?.inlay } != null }
            chat = TestHost.onEdt { InlineChatService.getInlineChat(editor)!! }
            input = chat.chatInputPanel.inputComponent
            TestHost.onEdt {
                type("rename plus to add")
                key(KeyEvent.VK_ENTER)
            }
            TestHost.waitFor("the third answer's diff") { TestHost.onEdt { chat.chatInputPanel.chatSessionController.lastActiveResponseComponent?.hasDiff() == true } }
            TestHost.onEdt { named("copilot.chat.inline.show.diff.action")!!.click() }
            TestHost.waitFor("the diff viewer") { TestHost.onEdt { TestHost.components(chat).any { it is EditorComponentImpl && it.isShowing } } }
            val viewer = TestHost.onEdt { TestHost.components(chat).filterIsInstance<EditorComponentImpl>().last { it.isShowing } }
            TestHost.waitFor("the diff viewer's focus") { TestHost.onEdt { viewer.isFocusOwner.also { if (!it) viewer.requestFocus() } } }
            val logged = TestHost.logText().length
            TestHost.pressKey(viewer, KeyEvent.VK_ESCAPE)
            TestHost.waitFor("the inline chat to close from its diff") { TestHost.onEdt { chat.inlay == null && InlineChatService.getInlineChat(editor) == null } }
            assertFalse(TestHost.logText().substring(logged).contains("ERROR"), "nothing is logged")
        } finally {
            VimPlugin.setEnabled(false)
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
