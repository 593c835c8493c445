/*
 * Drives a next-edit suggestion end to end through the real editor. It writes Python files into a
 * project opened with a window, turns the suggestions setting on, types into the editor with
 * synthetic KEY_TYPED events, and clicks the Accept buttons it finds inside the popups of the
 * showing windows. The first half checks that a nearby suggestion is applied to the document and
 * logged by the agent. The second half checks that a suggestion 200 lines away first shows the
 * jump popup, whose Accept moves the caret into view without editing, so that only the second
 * Accept edits. The finally block puts back the setting, the sign-in state and the project
 * whatever fails.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.github.cyvotia.nes.ui.NextEditSuggestionsJumpPopupComponent
import com.github.cyvotia.nes.ui.NextEditSuggestionsPopupComponent
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.IdeHost
import com.intellij.openapi.editor.Editor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton

/**
 * Next-edit suggestions: after a rename the agent suggests the same change on the next use, and Accept applies it and reports it;
 * a suggestion out of view shows the jump popup, whose Accept scrolls to it, and the next Accept applies it.
 */
@org.junit.jupiter.api.Order(21)
class NextEditSuggestionsTest {
    @Test
    fun `after renaming a variable the next use is suggested and Accept applies it`() {
        // The window must be visible, because the popups and their buttons are found by walking
        // showing windows, and isShowing stays false without one.
        val project = TestHost.openProject("nes-project", showWindow = true)
        val file = Files.writeString(Path.of(project.basePath!!).resolve("count.py"), "count = 0\nfor item in items:\n    count += 1\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        // signedIn records whether this test did the sign-in, so the finally block signs out only
        // what it signed in.
        val signedIn = TestHost.signInIfNeeded(project)
        val settings = CopilotApplicationSettings.settings()
        // The prior value is kept for the finally block, because the setting is application-wide
        // and would otherwise carry into later tests.
        val enabledBefore = settings.enableNextEditSuggestions
        settings.enableNextEditSuggestions = true
        try {
            // Offset 5 sits just after "count" on the first line, so the typed characters extend
            // the name.
            val editor: Editor = TestHost.openInEditor(project, file) { it.caretModel.moveToOffset("count".length) }
            TestHost.onEdt {
                // Typing 'e' then 'r' turns "count" into "counter". The events go through the
                // content component on the EDT, as real keystrokes would.
                for (ch in "er") editor.contentComponent.dispatchEvent(
                    KeyEvent(editor.contentComponent, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
            }

            TestHost.waitFor("the suggestion popup") { TestHost.onEdt { NextEditSuggestionsManager.getInstance().isPopupVisible(editor) } }
            // Searches every showing window for components of the given popup class, then searches
            // inside those for a showing button labelled Accept. It returns null until one exists,
            // so callers poll it inside waitFor.
            fun acceptIn(popup: Class<*>) = TestHost.onEdt {
                Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filter { popup.isInstance(it) }
                    .flatMap { TestHost.components(it) }.filterIsInstance<JButton>().firstOrNull { it.text == "Accept" && it.isShowing }
            }
            // The popup was already waited for, so a missing button here fails at once with a null
            // error.
            val accept = acceptIn(NextEditSuggestionsPopupComponent::class.java)!!
            TestHost.onEdt { accept.doClick() }

            // Both names now read "counter": the first by typing and the second by the accepted
            // suggestion.
            TestHost.waitFor("the suggestion applied") { TestHost.onEdt { editor.document.text } == "counter = 0\nfor item in items:\n    counter += 1\n" }
            // Applying the suggestion closes the popup, so the button it held is no longer
            // showing.
            assertEquals(false, TestHost.onEdt { accept.isShowing })
            TestHost.waitFor("the agent to log the accepted suggestion") { TestHost.logText().contains("next edit suggestion accepted: [") }

            // Out of view: the jump popup's Accept scrolls to the suggestion, the next Accept applies it.
            val far = Files.writeString(Path.of(project.basePath!!).resolve("total.py"), "total = 0\n" + "pass\n".repeat(200) + "print(total)\n")
            val farEditor: Editor = TestHost.openInEditor(project, far) { it.caretModel.moveToOffset("total".length) }
            TestHost.onEdt {
                farEditor.contentComponent.dispatchEvent(
                    KeyEvent(farEditor.contentComponent, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 's'))
            }
            // These are vars captured by the polling lambdas, so the last button found survives
            // the wait.
            var jump: JButton? = null
            TestHost.waitFor("the jump popup") { jump = acceptIn(NextEditSuggestionsJumpPopupComponent::class.java); jump != null }
            TestHost.onEdt { jump!!.doClick() }
            var inView: JButton? = null
            TestHost.waitFor("the suggestion shown in view") { inView = acceptIn(NextEditSuggestionsPopupComponent::class.java); inView != null }
            // 201 is the zero-based line of print(total): one declaration line plus 200 pass
            // lines.
            assertEquals(201, TestHost.onEdt { farEditor.caretModel.logicalPosition.line })
            assertEquals(true, TestHost.onEdt { farEditor.scrollingModel.visibleArea.contains(farEditor.logicalPositionToXY(farEditor.caretModel.logicalPosition)) })
            // The jump only moves the caret; the text must still end with the old print call until
            // the second Accept.
            assertEquals(false, TestHost.onEdt { farEditor.document.text }.endsWith("print(totals)\n"))
            TestHost.onEdt { inView!!.doClick() }
            TestHost.waitFor("the far suggestion applied") { TestHost.onEdt { farEditor.document.text }.endsWith("print(totals)\n") }
        } finally {
            settings.enableNextEditSuggestions = enabledBefore
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
