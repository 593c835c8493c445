/*
 * Checks that a conversation created directly through CopilotAgentConversationClient, offering
 * every registered skill id, gets a reply built from the files open in the editor. A progress
 * listener appends each message's value.reply text to a StringBuffer, which the test thread then
 * waits on and checks. The listener is disposed in finally, before signing out and closing the
 * project.
 */
package com.github.cyvotia

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.google.gson.JsonObject
import com.intellij.idea.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Context skills: while answering a turn the agent asks the plugin for the skills the conversation offers. */
class ContextSkillsTest {
    @Test
    fun `the reply names the file open in the editor`() {
        val project = TestHost.openProject("context-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        val reply = StringBuffer()
        // Messages without a value object or a reply field are skipped by the safe calls. The
        // listener returns false after each message it sees.
        val progress = CopilotAgentConversationClient().registerProgressListener({ message: JsonObject, _ ->
            message.getAsJsonObject("value")?.get("reply")?.let { reply.append(it.asString) }
            false
        }, JsonObject::class.java)
        try {
            // Writes both files; they are then opened in this order, Alpha.kt before Beta.kt.
            val files = listOf("Alpha.kt", "Beta.kt").map { Path.of(project.basePath!!, it).also { f -> Files.writeString(f, "class ${f.fileName}\n") } }
            TestHost.onEdt {
                files.forEach { FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(it)!!, true) }
            }
            CopilotAgentConversationClient().createConversation(
                ConversationCreateCommand(turns = listOf(Turn("What am I working on?")), capabilities = Capabilities(ConversationSkill.registry.skillIds),
                    workspaceFolder = project.basePath)
            ).blockingGet(30, TimeUnit.SECONDS)

            // The wait ends once the question's text shows up in the collected reply.
            TestHost.waitFor("the reply") { reply.contains("What am I working on?") }
            // On failure, the assertion message prints the whole reply.
            assertTrue(reply.contains("Open and recent files: Alpha.kt"), reply.toString())
        } finally {
            Disposer.dispose(progress)
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
