package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.customization.lang.agent.AgentModelCompletionProvider
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.codeInsight.completion.HostCompletion
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.idea.IdeHost
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path

/**
 * Agent files (`.github/agents/NAME.agent.md`): the editor underlines an unknown model, tool or hand-off agent of
 * the front matter with its message, and Ctrl+Space after `model:` offers the models the agent knows.
 */
@org.junit.jupiter.api.Order(170)
class AgentFileTest {
    @Test
    fun `unknown names in an agent file's front matter are underlined and Ctrl+Space after model offers the models`() {
        val project = TestHost.openProject("agent-file-project", showWindow = true)
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val file = writeAgentFile(project, "planner", """
                ---
                description: 'Plans the work'
                model: NoSuchModel
                tools: ['run_in_terminal', 'nosuch/tool']
                handoffs:
                  - label: Go
                    agent: nobody
                    prompt: Do it
                ---
                Plan the work.
            """.trimIndent())
            val models = waitForModelsAndMode(project, "planner")
            val editor = TestHost.openInEditor(project, file)

            TestHost.waitFor("the front matter's errors underlined") { messages(editor).size == 3 }
            val shown = messages(editor)
            assertTrue("Unknown model: 'NoSuchModel'." in shown, shown.toString())
            assertTrue("Unknown tool: 'nosuch/tool'." in shown, shown.toString())
            assertTrue(shown.any { it.startsWith("Unknown agent: 'nobody'. Available agents: ") && "planner" in it }, shown.toString())

            // Ctrl+Space after "model: " offers the models; Enter puts the first in, and its error goes
            val text = TestHost.onEdt { editor.document.text }
            val caret = text.indexOf("NoSuchModel")
            TestHost.onEdt {
                WriteCommandAction.runWriteCommandAction(project) { editor.document.replaceString(caret, caret + "NoSuchModel".length, "") }
                editor.caretModel.moveToOffset(caret)
                press(editor, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
            }
            TestHost.waitFor("the completion popup") { TestHost.onEdt { LookupManager.getActiveLookup(editor) } != null }
            val lookup = TestHost.onEdt { LookupManager.getActiveLookup(editor) as HostCompletion.HostLookup }
            assertEquals(models, lookup.items.map { it.lookupString })
            TestHost.onEdt { press(editor, KeyEvent.VK_ENTER, 0) }
            assertTrue(TestHost.onEdt { editor.document.text }.contains("\nmodel: ${models.first()}\n"))
            TestHost.waitFor("the model's error gone") { messages(editor).size == 2 }

            // Tools as a block list: an item is read without its dash, so only the unknown one is underlined
            val listed = writeAgentFile(project, "reviewer", "---\ndescription: 'Reviews'\ntools:\n  - run_in_terminal\n  - nosuch/tool\n---\nReview.")
            val listedEditor = TestHost.openInEditor(project, listed)
            TestHost.waitFor("only the unknown listed tool underlined") { messages(listedEditor) == listOf("Unknown tool: 'nosuch/tool'.") }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    companion object {
        /** Writes `.github/agents/NAME.agent.md` of [project]. */
        fun writeAgentFile(project: Project, name: String, text: String): Path {
            val file = Path.of(project.basePath!!, ".github", "agents", "$name.agent.md")
            Files.createDirectories(file.parent)
            Files.writeString(file, text + "\n")
            return file
        }

        /** Waits until the agent runs, knows the agent-mode models and lists the custom agent [mode]; gives the model names. */
        fun waitForModelsAndMode(project: Project, mode: String): List<String> {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            TestHost.waitFor("the agent-mode models") { AgentModelCompletionProvider.getAllModelNames().isNotEmpty() }
            TestHost.waitFor("the custom agent $mode") {
                project.service<ChatModeService>().run { refreshChatModes(); chatModes.value.any { it.name == mode } }
            }
            return AgentModelCompletionProvider.getAllModelNames()
        }

        /** The messages of the annotations shown in [editor]. */
        fun messages(editor: Editor): List<String> =
            TestHost.onEdt { editor.markupModel.allHighlighters.mapNotNull { it.errorStripeTooltip as? String } }

        /** Presses [key] with [modifiers] in [editor]'s text, as a user does. */
        fun press(editor: Editor, key: Int, modifiers: Int) {
            val c = editor.contentComponent
            c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED))
        }
    }
}
