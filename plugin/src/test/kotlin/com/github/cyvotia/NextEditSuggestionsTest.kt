package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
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

/** Next-edit suggestions: after a rename the agent suggests the same change on the next use, and Accept applies it and reports it. */
@org.junit.jupiter.api.Order(21)
class NextEditSuggestionsTest {
    @Test
    fun `after renaming a variable the next use is suggested and Accept applies it`() {
        val project = TestHost.openProject("nes-project", showWindow = true)
        val file = Files.writeString(Path.of(project.basePath!!).resolve("count.py"), "count = 0\nfor item in items:\n    count += 1\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        val settings = CopilotApplicationSettings.settings()
        val enabledBefore = settings.enableNextEditSuggestions
        settings.enableNextEditSuggestions = true
        try {
            val editor: Editor = TestHost.openInEditor(project, file) { it.caretModel.moveToOffset("count".length) }
            TestHost.onEdt {
                for (ch in "er") editor.contentComponent.dispatchEvent(
                    KeyEvent(editor.contentComponent, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch))
            }

            TestHost.waitFor("the suggestion popup") { TestHost.onEdt { NextEditSuggestionsManager.getInstance().isPopupVisible(editor) } }
            val accept = TestHost.onEdt {
                Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }
                    .filterIsInstance<NextEditSuggestionsPopupComponent>()
                    .flatMap { TestHost.components(it) }.filterIsInstance<JButton>().first { it.text == "Accept" }
            }
            TestHost.onEdt { accept.doClick() }

            TestHost.waitFor("the suggestion applied") { TestHost.onEdt { editor.document.text } == "counter = 0\nfor item in items:\n    counter += 1\n" }
            assertEquals(false, TestHost.onEdt { accept.isShowing })
            TestHost.waitFor("the agent to log the accepted suggestion") { TestHost.logText().contains("next edit suggestion accepted: [") }
        } finally {
            settings.enableNextEditSuggestions = enabledBefore
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
