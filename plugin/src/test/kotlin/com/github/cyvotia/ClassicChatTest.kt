/*
 * Exercises the classic chat session view, which the tests place in a tool window they register
 * themselves, plus one Markdown parsing check. The history test sends a prompt and waits until the
 * session manager's persistence service holds that session with exactly one turn. It then closes
 * and reopens the project, opens the history popup and clicks the stored entry until the current
 * controller's session id matches the original. The remote-agent test writes an agent list file
 * before the project opens and forces a fresh sign-in so the list is fetched. It then completes
 * "@dep" from the popup and sends a turn to the agent that has an authorization address, expecting
 * its Authorize card. Popup contents are found by scanning every showing window.
 */
package com.github.cyvotia

import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.ChatSessionManager
import com.github.cyvotia.chat.session.ChatSessionManagerProvider
import com.github.cyvotia.chat.session.component.ChatSessionOption
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.agent.RemoteAgentList
import com.github.cyvotia.chat.message.auth.RemoteAgentAuthPanel
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import java.awt.Component
import java.awt.Window
import java.nio.file.Files
import javax.swing.JTextArea
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The classic chat window: its history (a conversation is stored with its turns, and after the project is reopened the
 * history popup lists it and opens it again) and its remote agents ("@" lists them; a turn to one that needs
 * authorization shows its Authorize card). The classic window is registered only behind the agent's chat flags in a
 * nightly build, so the tests show the project's classic session view in a tool window of their own.
 */
@org.junit.jupiter.api.Order(180)
class ClassicChatTest {
    /**
     * Always asks the manager for its current controller, so after a history entry is opened it
     * returns the controller of the newly opened session.
     */
    private fun controller(project: Project): ChatSessionController =
        service<ChatSessionManagerProvider>().getChatSessionManager(project).currentChatSessionController

    private fun type(input: JTextArea, text: String) = TestHost.onEdt { input.text = text }

    /**
     * Sends a bare KEY_PRESSED with no modifiers and an undefined character, so the input can only
     * act on the key code.
     */
    private fun press(input: JTextArea, key: Int) =
        TestHost.onEdt { input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)) }

    /** Types [prompt] and presses Enter, again while the input keeps it (it takes keys once the assistant is ready). */
    private fun send(input: JTextArea, prompt: String) {
        type(input, prompt)
        // Pressing inside the condition sends a fresh Enter on each check; an emptied input is the
        // only sign read that the prompt was taken.
        TestHost.waitFor("the prompt taken by the input") { press(input, KeyEvent.VK_ENTER); TestHost.onEdt { input.text.isEmpty() } }
    }

    /**
     * T is reified so filterIsInstance can use it at run time; the condition stores its match in
     * found, and the final !! relies on waitFor returning only after the condition held.
     */
    private inline fun <reified T : Component> waitForInPopup(what: String, crossinline test: (T) -> Boolean): T {
        var found: T? = null
        TestHost.waitFor(what) {
            // Only showing windows are searched, so hidden windows left from earlier steps cannot
            // supply a match.
            found = TestHost.onEdt { Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filterIsInstance<T>().firstOrNull { test(it) } }
            found != null
        }
        return found!!
    }

    /**
     * All of it runs on the EDT; the tool window is given the controller component's transitional
     * component as its content.
     */
    private fun showClassicSession(project: Project): ChatSessionController = TestHost.onEdt {
        controller(project).also { controller ->
            val window = ToolWindowManager.getInstance(project).registerToolWindow("Classic Chat (test)", false, ToolWindowAnchor.LEFT)
            window.contentManager.addContent(ContentFactory.getInstance().createContent(controller.component.transitionalComponent, "", false))
            window.show()
        }
    }

    @Test
    fun `a classic conversation is kept and opened again from the history after a reopen`() {
        val prompt = "Remember this conversation"
        var project = TestHost.openProject("classic-history-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val first = showClassicSession(project)
            send(first.component.chatInputPanel.textInputArea, prompt)
            // The session id is kept from before the close so the session opened from the history
            // can be matched against it.
            val id = first.session.id
            // The cast reaches ChatSessionManager's persistence service, which this test requires
            // to be present.
            val store = (first.chatSessionManager as ChatSessionManager).persistenceService!!
            // singleOrNull fails the check while the session has zero or several turns, so only
            // exactly one stored turn carrying the prompt passes.
            TestHost.waitFor("the turn in the store") { store.getSession(id)?.turns?.singleOrNull()?.request?.content == prompt }
            IdeHost.closeProject(project)

            project = TestHost.openProject("classic-history-project", showWindow = true)
            val current = showClassicSession(project)
            val history = TestHost.onEdt { TestHost.components(current.component).filterIsInstance<ActionButton>().first { it.presentation.text == "Conversation History" } }
            TestHost.onEdt { history.click() }
            val option = waitForInPopup<ChatSessionOption>("the stored conversation in the history popup") { it.text == first.session.name.value }
            // A synthetic single left click at 5,5 in the option's own coordinates selects the
            // entry, as a user click on it would.
            TestHost.onEdt { option.dispatchEvent(MouseEvent(option, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)) }
            TestHost.waitFor("the stored conversation opened") { controller(project).session.id == id }
            // Only QUERY messages are compared, so the restored session must hold the one prompt
            // and no other user query; replies are ignored.
            assertEquals(listOf(prompt), controller(project).session.messages.filter { it.type == ChatMessageType.QUERY }.map { it.content })
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    @Test
    fun `at-sign lists the remote agents and a turn to one that needs authorization shows its Authorize card`() {
        // Written under the boot folder before the project opens. Of the two agents, only deploy
        // has an authorizationUri, which is what should make a turn to it show the Authorize card.
        Files.writeString(Files.createDirectories(TestHost.boot().resolve("agent")).resolve("remote-agents.json"), """{"agents": [
            {"slug": "docs", "name": "Docs", "description": "Answers from the docs"},
            {"slug": "deploy", "name": "Deploy", "description": "Ships the app", "authorizationUri": "http://localhost/agents/deploy/authorize"}]}""")
        val project = TestHost.openProject("classic-agents-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        // The plugin fetches the remote agents when the user signs in.
        if (GitHubService.getInstance().isSignedIn) TestHost.signOut(project)
        TestHost.signIn(project)
        try {
            val input = showClassicSession(project).component.chatInputPanel.textInputArea
            TestHost.onEdt { input.requestFocusInWindow() }
            // A new RemoteAgentService is built on each check, so each call reads whatever agent
            // list has been fetched by then.
            TestHost.waitFor("the remote agents fetched") { RemoteAgentService().getRemoteAgents().any { it.slug == "deploy" } }
            type(input, "@dep")
            // "@dep" must narrow the list to one entry whose completion text is "@deploy " with
            // its trailing space, so the Docs agent must be filtered out.
            val agents = waitForInPopup<RemoteAgentList>("the Deploy agent in the @ popup") { list -> list.model.size == 1 && list.model.getElementAt(0).inputText == "@deploy " }
            TestHost.onEdt { agents.dispatchEvent(MouseEvent(agents, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)) }
            TestHost.waitFor("the chosen agent in the input") { TestHost.onEdt { input.text } == "@deploy " }
            send(input, "@deploy ship it")
            // The search starts at the input's root pane, so the card is found wherever in the
            // view it is added.
            TestHost.waitFor("the Authorize card") { TestHost.onEdt { TestHost.components(input.rootPane).any { it is RemoteAgentAuthPanel } } }
        } finally {
            TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    @Test
    fun `a reply that starts with a newline is split into its own prose and code`() {
        // The reply starts with a newline before the prose and a fenced kotlin block. The expected
        // split is "Hello" and then the code body tagged kotlin, with no surrounding newlines in
        // either part.
        val partials = Markdown.decomposeASTtoPartialOffsets("\nHello\n```kotlin\nval x = 1\n```\n")
        assertEquals(listOf("Hello", "val x = 1"), partials.map { it.content })
        assertEquals("kotlin", partials[1].language)
    }
}
