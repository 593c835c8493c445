/*
 * Drives the chat window end to end across a project close and reopen, with the agent process
 * killed in between. It checks both what the persistence service stores and what the reopened UI
 * shows. Progress is judged by waitForStored, which polls listAllSessions until a condition on the
 * stored sessions holds. The private helpers find UI pieces by walking window.component for
 * showing components of a given type, and restartAgent kills the single agent child process and
 * waits for a different one. The first session is stored before New Session starts the second,
 * which makes the second the most recently active session.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.agent.session.component.CopilotAgentSessionComponent
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentSession
import com.github.cyvotia.agent.window.actions.AgentSessionHistoryAction
import com.github.cyvotia.agent.window.actions.NewAgentSessionAction
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.awt.Window
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JList
import javax.swing.text.JTextComponent

/**
 * Agent sessions survive a restart: after the project is closed and opened again, the chat window shows the last
 * session with its turns, rating, name, unsent input and pending agent edit, the history lists both sessions, and
 * the agent gets an opened session's conversation when the user goes on; the new agent's turns are stored too.
 */
@org.junit.jupiter.api.Order(43)
class AgentSessionPersistenceTest {
    @Test
    fun `the chat window reopens the last session and the history lists both after the project is reopened`() {
        val first = "Where are sessions kept?"
        // The prompt holds a newline, and the file starts as "alpha\nsame", so the expected edit
        // "ALPHA\nsame" changes only the first line.
        val second = "Please edit file notes.txt to ALPHA\nsame"
        val draft = "A question for later"
        // The program's start and its restart each begin with a new agent process.
        restartAgent()
        var project = TestHost.openProject("agent-restart-project", showWindow = true)
        val path = Path.of(project.basePath!!, "notes.txt")
        Files.writeString(path, "alpha\nsame")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            var (window, input) = TestHost.openChatWindow(project)
            TestHost.sendPrompt(input, first)
            // Waits for the first turn to be stored with a response before a new session is
            // started, so the older session exists in the store.
            waitForStored(project, "the first turn") { s -> s.any { it.turns.any { t -> t.request == first && t.response.isNotEmpty() } } }
            clickToolbar(window, NewAgentSessionAction::class.java)
            // A new session has its own input area, so the input is looked up again.
            input = shownInput(window)
            TestHost.chooseChatMode(window, "Agent")
            TestHost.sendPrompt(input, second)
            // The pending edit must be stored as a working-set entry whose updated content matches
            // exactly.
            waitForStored(project, "the second turn and its pending edit") { s ->
                s.any { it.turns.any { t -> t.request == second && t.response.isNotEmpty() } && it.workingSet.any { w -> w.state.updatedContent == "ALPHA\nsame" } }
            }
            clickToolbar(window, HelpfulAction::class.java)
            // The helpful rating is stored as 1 on the second turn.
            waitForStored(project, "the answer's rating") { s -> s.any { it.turns.any { t -> t.request == second && t.rating == 1 } } }
            // The draft is typed but not sent, and it must still be stored as the session's input.
            TestHost.onEdt { input.text = draft }
            waitForStored(project, "the unsent input") { s -> s.any { it.input == draft } }

            IdeHost.closeProject(project)
            restartAgent()
            project = TestHost.openProject("agent-restart-project", showWindow = true)
            window = TestHost.openChatWindow(project).first
            // "ALPHA" appears only in the second session, so seeing it together with the draft in
            // the input shows that the most recent session was reopened.
            TestHost.waitFor("the last session with its turn and unsent input") {
                shows(window, "ALPHA") && TestHost.onEdt { shownInput(window).text } == draft
            }
            val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())!!
            // The original content of the pending diff is the pre-edit text, so the agent's edit
            // is still waiting for Keep or Undo after the restart.
            TestHost.waitFor("the pending edit shown again") { TestHost.onEdt { DiffService.getInstance(project).getOriginalContent(file) } == "alpha\nsame" }
            assertEquals(listOf(ChatMessageRating.HELPFUL), TestHost.onEdt {
                TestHost.components(window.component).filterIsInstance<CopilotAgentMessageComponent>().filter { it.isShowing && it.message.type == CopilotAgentMessageType.RESPONSE }.map { it.message.rating }
            })
            // Sorted by activeAt, most recent first. The first name must be the title of the
            // showing session toolbar.
            val names = runBlocking { AgentSessionPersistenceService.getInstance(project).listAllSessions() }.sortedByDescending { it.activeAt }.map { it.name?.value }
            assertEquals(names.first(), TestHost.onEdt { TestHost.components(window.component).filterIsInstance<CopilotAgentSessionComponent.ToolbarPanel>().first { it.isShowing }.titleLabel.text })

            clickToolbar(window, AgentSessionHistoryAction::class.java)
            var list: JList<*>? = null
            TestHost.waitFor("the history list") {
                // Searches every showing window, because the history list appears in a popup
                // outside the tool window. It takes a JList whose first element is a
                // CopilotAgentSession.
                list = TestHost.onEdt { Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filterIsInstance<JList<*>>().firstOrNull { it.model.size > 0 && it.model.getElementAt(0) is CopilotAgentSession } }
                list != null
            }
            val listed = TestHost.onEdt { (0 until list!!.model.size).map { (list!!.model.getElementAt(it) as CopilotAgentSession).name.value } }
            assertEquals(names, listed)
            // Enter on the older session opens it; the agent gets its conversation with the next prompt.
            TestHost.onEdt { list!!.selectedIndex = 1; list!!.actionMap.get("popup.choose").actionPerformed(null) }
            TestHost.waitFor("the older session") { shows(window, first) && !shows(window, "ALPHA") }
            TestHost.sendPrompt(shownInput(window), "And the name?")
            // The answer quotes the older first question, so the new agent process received the
            // older conversation.
            TestHost.waitFor("the answer that recalls the older turn") { shows(window, "Earlier in this conversation you asked: \"$first\".") }
            // The new agent's turns are stored beside those of the agent before it.
            TestHost.sendPrompt(shownInput(window), "And the place?")
            // The old turn and both new turns must be in one stored session.
            waitForStored(project, "both new turns") { s -> s.any { it.turns.map { t -> t.request }.containsAll(listOf(first, "And the name?", "And the place?")) } }
            // After the agent restarts again, a new session gets a conversation of its own, not the older session's.
            restartAgent()
            clickToolbar(window, NewAgentSessionAction::class.java)
            TestHost.sendPrompt(shownInput(window), "A new question")
            waitForStored(project, "the new session's turn") { s -> s.any { it.turns.any { t -> t.request == "A new question" && t.response.isNotEmpty() } } }
            // Maps session names to conversation ids; the lookups below take a session's name to
            // be its first request. associate keeps the last id for a repeated name.
            val ids = runBlocking { project.service<CopilotAgentSessionManager>().listSessions() }.associate { it.name.value to it.conversationId }
            assertNotEquals(ids[first], ids["A new question"], "conversation ids: $ids")
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    private fun restartAgent() {
        // Lists this JVM's living child processes whose command line contains the given class
        // name; orElse("") skips processes whose command line cannot be read.
        fun agents() = ProcessHandle.current().children().filter { it.isAlive && it.info().commandLine().orElse("").contains("agentstub.MainKt") }.toList()
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning && agents().isNotEmpty() }
        // single() fails the test if there is not exactly one agent process.
        val old = agents().single()
        old.destroyForcibly()
        // A restart counts only once a process with a different pid is running.
        TestHost.waitFor("a new agent") { CopilotAgentProcessService.getInstance().isRunning && agents().any { it.pid() != old.pid() } }
    }

    /**
     * Each poll reads the store anew through runBlocking.
     */
    private fun waitForStored(project: Project, what: String, condition: (List<PersistedAgentSession>) -> Boolean) =
        TestHost.waitFor(what) { condition(runBlocking { AgentSessionPersistenceService.getInstance(project).listAllSessions() }) }

    /**
     * Clicks the first showing toolbar button whose action is an instance of the given class.
     */
    private fun clickToolbar(window: ToolWindow, action: Class<*>) = TestHost.onEdt {
        TestHost.components(window.component).filterIsInstance<ActionButton>().first { it.isShowing && action.isInstance(it.getAction()) }.click()
    }

    private fun shownInput(window: ToolWindow): CopilotAgentInputTextArea = TestHost.onEdt {
        TestHost.components(window.component).filterIsInstance<CopilotAgentInputTextArea>().first { it.isShowing }
    }

    /**
     * Input areas are left out, so text that is typed or drafted there never counts as shown in
     * the conversation.
     */
    private fun shows(window: ToolWindow, text: String) = TestHost.onEdt {
        TestHost.components(window.component).filterIsInstance<JTextComponent>()
            .any { it !is CopilotAgentInputTextArea && it.isShowing && it.document.getText(0, it.document.length).contains(text) }
    }
}
