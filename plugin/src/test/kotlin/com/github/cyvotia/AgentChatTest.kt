/*
 * Each test runs through inChatWindow, which opens a named project, lets a set-up step write
 * files, waits for the agent, signs in when needed and opens the chat tool window, then signs out
 * and closes the project even if the test fails. Swing components are found and driven on the EDT
 * through TestHost.onEdt, and every asynchronous effect is polled with TestHost.waitFor. send and
 * waitForAnswer recognise an answer as the quoted prompt followed by its word count.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.message.codeblock.CodeBlockControlPanel
import com.github.cyvotia.agent.message.codeblock.CodeBlockPanel
import com.github.cyvotia.chat.message.UpgradeNotificationComponent
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.model.component.ModelItem
import com.github.cyvotia.model.component.ModelPickerComboBox
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.nio.file.Path
import java.time.YearMonth
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.text.JTextComponent

/**
 * Agent-mode chat window: a prompt typed in the chat tool window is answered there; Up recalls it; a custom agent's hand-off sends its
 * prompt; a code block's buttons copy and insert it; `@name` asks a remote agent.
 */
@org.junit.jupiter.api.Order(41)
class AgentChatTest {
    @Test
    fun `the chat greets the signed-in user, and a prompt sent with Enter shows the agent's answer`() = inChatWindow("agent-chat-project") { window, input ->
        TestHost.waitFor("the greeting of the signed-in user") {
            // The whole document of each text component is searched for the greeting, including
            // its trailing comma.
            TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JTextComponent>().any { it.document.getText(0, it.document.length).contains("Hi @${TestHost.USER},") } }
        }
        send(window, input, "How do linked lists work?")
    }

    @Test
    fun `Up in the empty input recalls the prompt sent before`() = inChatWindow("agent-chat-history-project") { window, input ->
        send(window, input, "What is a hash map?")
        // After send the input is empty, so Up in it should bring back the last prompt.
        TestHost.onEdt { press(input, KeyEvent.VK_UP) }
        assertEquals("What is a hash map?", TestHost.onEdt { input.text })
    }

    @Test
    fun `a custom agent's hand-off button switches the mode and sends its prompt`() = inChatWindow("agent-chat-handoff-project", { project ->
        Files.createDirectories(Path.of(project.basePath!!, ".github/agents"))
        Files.writeString(Path.of(project.basePath!!, ".github/agents/planner.agent.md"),
            "---\ndescription: Plans\nhandoffs:\n  - label: Implement\n    agent: Agent\n    prompt: Implement the plan\n    send: true\n---\nPlan it.\n")
    }) { window, input ->
        send(window, input, "Plan a cache")
        val combo = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ChatModeComboBox>().first() }
        // The items are read again on each call, since the custom agent can appear in the box
        // later.
        fun planner() = TestHost.onEdt { (0 until combo.itemCount).map { combo.getItemAt(it) }.filterIsInstance<ChatModeItem.Mode>().firstOrNull { it.mode.name == "planner" } }
        TestHost.waitFor("the custom agent in the mode box") { planner() != null }
        TestHost.onEdt { combo.selectedItem = planner() }
        var button: JButton? = null
        TestHost.waitFor("the hand-off button") {
            // Only a showing button labelled "Implement" counts, so hidden copies with the same
            // label are ignored.
            button = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JButton>().firstOrNull { it.isShowing && it.text == "Implement" } }
            button != null
        }
        TestHost.onEdt { button!!.doClick() }
        // Its answer proves the hand-off's prompt was sent without being typed.
        waitForAnswer(window, "Implement the plan")
        assertEquals("Agent", window.project.service<ChatModeService>().currentMode.value.name)
    }

    @Test
    fun `a turn past the free plan's monthly chat limit shows the upgrade banner`() = inChatWindow("agent-chat-quota-project") { window, input ->
        val quota = TestHost.home.resolve("agent/quota.json")
        // The current month is recorded as already having 50 chat messages, so the next prompt
        // goes past the limit; YearMonth.now() keeps the record current whenever the test runs.
        Files.writeString(quota, """{"month": "${YearMonth.now()}", "chat": 50, "completions": 0}""")
        try {
            // sendPrompt rather than send, since this turn gets the banner instead of an answer.
            TestHost.sendPrompt(input, "One more question")
            var banner: UpgradeNotificationComponent? = null
            TestHost.waitFor("the upgrade banner") {
                banner = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<UpgradeNotificationComponent>().firstOrNull { it.isShowing } }
                banner != null
            }
            // The banner shows the agent's own message, without the request id and error code of the exception's text.
            val text = "<html><body style='width: 100%'>You've reached your monthly chat messages quota. Upgrade your plan or wait for your allowance to renew.</body></html>"
            // The label text is compared exactly, HTML wrapper included.
            assertTrue(TestHost.onEdt { TestHost.components(banner!!).filterIsInstance<JLabel>().any { it.text == text } })
        } finally {
            // Deleting the quota file in finally keeps the limit from refusing later tests.
            Files.delete(quota)
        }
    }

    @Test
    fun `a model whose policy is not enabled is refused with an Enable banner, and Enable answers the turn again`() = inChatWindow("agent-chat-policy-project") { window, input ->
        val picker = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ModelPickerComboBox>().first() }
        // The model is chosen by its display name, and the picker is polled until the model list
        // holds it.
        fun large() = TestHost.onEdt { (0 until picker.itemCount).map { picker.getItemAt(it) }.filterIsInstance<ModelItem.Model>().firstOrNull { it.model.modelName == "Stand-in Large" } }
        TestHost.waitFor("the model in the picker") { large() != null }
        TestHost.onEdt { picker.selectedItem = large() }
        TestHost.sendPrompt(input, "Summarize the plan")
        var enable: JButton? = null
        TestHost.waitFor("the Enable button") {
            enable = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JButton>().firstOrNull { it.isShowing && it.text == "Enable" } }
            enable != null
        }
        // Enable should answer the same turn again, so the same prompt's answer is awaited.
        TestHost.onEdt { enable!!.doClick() }
        waitForAnswer(window, "Summarize the plan")
        // The choice must be saved as enabled in model-policies.json of the test home.
        assertTrue(Files.readString(TestHost.home.resolve("agent/model-policies.json")).contains("\"stand-in-large\":\"enabled\""))
    }

    @Test
    fun `a code block's buttons copy its text and insert it at the caret`() = inChatWindow("agent-chat-code-block-project") { window, input ->
        val file = Files.writeString(Path.of(window.project.basePath!!, "calc.py"), "def add(a, b):\n    return a + b\n")
        // The caret goes to the end of the file, after its final newline, so the inserted code
        // should follow "return a + b\n" directly.
        val editor = TestHost.openInEditor(window.project, file) { it.caretModel.moveToOffset(it.document.textLength) }
        // Waiting for the current-file chip means the /tests prompt is sent with the file
        // attached.
        TestHost.waitForCurrentFileChip(window)
        TestHost.sendPrompt(input, "/tests")
        val code = "test add: call add and check its result"
        var panel: CodeBlockControlPanel? = null
        TestHost.waitFor("the answer's code block") {
            // The code block is found by its exact text, and its control panel is taken.
            panel = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<CodeBlockPanel>().firstOrNull { it.codeBlock.editorTextField.text == code }?.controlPanel }
            panel != null
        }
        // Buttons are found by tooltip; first throws when none matches.
        fun click(tooltip: String) = TestHost.onEdt { TestHost.components(panel!!).filterIsInstance<ActionButton>().first { it.toolTipText == tooltip }.click() }
        click("Copy the code to the clipboard")
        TestHost.waitFor("the code on the clipboard") { CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor) == code }
        click("Insert the code at the caret in the editor")
        TestHost.waitFor("the code at the caret") { TestHost.onEdt { editor.document.text.endsWith("return a + b\n$code") } }
        // The log must record the copy before the insert, both for block 0; [\s\S]* lets the match
        // span lines.
        TestHost.waitFor("the agent told of both") { Regex("code block 0 copied[\\s\\S]*code block 0 inserted").containsMatchIn(TestHost.logText()) }
    }

    @Test
    fun `a question to a remote agent named with @ is answered by that agent`() = inChatWindow("agent-chat-remote-agent-project", {
        // The remote agent list is written into the boot directory's agent folder, created if
        // missing, before the agent starts.
        Files.writeString(Files.createDirectories(TestHost.boot().resolve("agent")).resolve("remote-agents.json"),
            """{"agents": [{"slug": "docs", "name": "Docs", "description": "Answers from the docs"}]}""")
    }) { window, input ->
        try {
            TestHost.sendPrompt(input, "@docs what changed")
            TestHost.waitFor("the remote agent's answer") {
                // The answer is taken from a text component other than the input whose text
                // contains the agent's name prefix "Docs: ".
                TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JTextComponent>().any { it !is CopilotAgentInputTextArea && it.text.contains("Docs: ") } }
            }
        } finally {
            // Removing the list keeps the remote agent from appearing in later tests.
            Files.delete(TestHost.boot().resolve("agent/remote-agents.json"))
        }
    }

    private fun inChatWindow(name: String, setUp: (Project) -> Unit = {}, block: (ToolWindow, CopilotAgentInputTextArea) -> Unit) {
        val project: Project = TestHost.openProject(name, showWindow = true)
        setUp(project)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        // signedIn is true only when this call signed in, so a session that existed before is left
        // alone.
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            block(window, input)
        } finally {
            // Sign-out comes before closing so the project is still open for it.
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    private fun send(window: ToolWindow, input: CopilotAgentInputTextArea, prompt: String) {
        TestHost.sendPrompt(input, prompt)
        waitForAnswer(window, prompt)
    }

    private fun waitForAnswer(window: ToolWindow, prompt: String) {
        // Words are counted by single spaces: "How do linked lists work?" gives 5, so the awaited
        // text is "\"How do linked lists work?\" (5 words)".
        val words = prompt.split(" ").size
        TestHost.waitFor("the streamed answer in the chat window") {
            TestHost.onEdt {
                // The input area is excluded, since it can still show the prompt itself.
                TestHost.components(window.component).filterIsInstance<JTextComponent>()
                    .any { it !is CopilotAgentInputTextArea && it.document.getText(0, it.document.length).contains("\"$prompt\" ($words words)") }
            }
        }
    }

    /**
     * Only a KEY_PRESSED event without modifiers is dispatched, synchronously, with no KEY_TYPED
     * or KEY_RELEASED after it.
     */
    private fun press(input: CopilotAgentInputTextArea, key: Int) =
        input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED))
}
