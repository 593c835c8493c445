package com.github.cyvotia

import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Agent sessions are stored: a prompt sent in the chat window is in the project's store again after the project is reopened. */
@org.junit.jupiter.api.Order(43)
class AgentSessionPersistenceTest {
    @Test
    fun `a sent prompt's session is stored across a reopen of the project`() {
        val prompt = "Where are sessions kept?"
        var project = TestHost.openProject("agent-persistence-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (_, input) = TestHost.openChatWindow(project)
            TestHost.sendPrompt(input, prompt)
            fun storedRequests() = runBlocking { AgentSessionPersistenceService.getInstance(project).listAllSessions() }.flatMap { s -> s.turns.map { it.request } }
            TestHost.waitFor("the turn in the store") { prompt in storedRequests() }
            IdeHost.closeProject(project)
            project = TestHost.openProject("agent-persistence-project", showWindow = true)
            assertEquals(listOf(prompt), storedRequests())
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
