package com.github.cyvotia

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The agent's client-side tools: in agent mode the agent runs the plugin's tools for a plain request. */
@org.junit.jupiter.api.Order(5)
class ToolsTest {
    @Test
    fun `the agent runs a command in the terminal and opens the file it made`() {
        val project = TestHost.openProject("tools-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.waitFor("the plugin's tools registered") { TestHost.logText().contains("conversation/registerTools handled") }
            val made = Path.of(project.basePath!!, "made.txt")
            val prompt = "Please run `echo made by the agent > made.txt` and then open file made.txt"
            val created = CopilotAgentConversationClient().createConversation(
                ConversationCreateCommand(turns = listOf(Turn(prompt)), chatMode = "Agent", workspaceFolder = project.basePath)
            ).blockingGet(30, TimeUnit.SECONDS)
            assertNotNull(created)

            TestHost.waitFor("the file the command made") { Files.exists(made) && Files.readString(made).trim() == "made by the agent" }
            TestHost.waitFor("the file open in the editor") {
                TestHost.onEdt { FileEditorManager.getInstance(project).openFiles.any { it.path == made.toString() } }
            }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
