/*
 * Sends a query through CopilotChatService asking for a new session with no welcome text, then
 * waits on a latch that only the query's onComplete callback releases. It then reads the chat
 * window's showing text to find the answer and to confirm no welcome line appeared. Sign-out
 * happens only if this test signed in, and the project is closed in every outcome.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.api.CopilotChatService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.text.JTextComponent

/** The public chat API another plugin calls: a query goes to a new session of the chat window. */
@org.junit.jupiter.api.Order(33)
class ChatApiTest {
    @Test
    fun `a query in a new session without welcome is answered in the chat window and completes its callback`() {
        val project = TestHost.openProject("chat-api-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, _) = TestHost.openChatWindow(project)
            val completed = CountDownLatch(1)
            project.service<CopilotChatService>().query(IdeHost.dataContext(project)) {
                withNewSession()
                hideWelcomeMessage()
                withInput("What is a queue?")
                onComplete { completed.countDown() }
            }
            // The latch starts at one, so await returns true only if onComplete ran within 30
            // seconds; otherwise the test fails instead of hanging.
            assertTrue(completed.await(30, TimeUnit.SECONDS), "the query's onComplete callback")
            fun texts() = TestHost.onEdt {
                // The input area is left out so the question text there cannot count as the
                // answer; as a local function, each check re-reads whatever is showing.
                TestHost.components(window.component).filter { it.isShowing }.filterIsInstance<JTextComponent>()
                    .filter { it !is CopilotAgentInputTextArea }.map { it.document.getText(0, it.document.length) }
            }
            TestHost.waitFor("the answer in the chat window") { texts().any { it.contains("\"What is a queue?\" (4 words)") } }
            assertFalse(texts().any { it.contains("how can I help you") }, "no welcome message in the new session")
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
