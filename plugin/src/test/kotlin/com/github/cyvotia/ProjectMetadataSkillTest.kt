/*
 * Builds a small Maven-style project on disk, with a pom.xml, two Java sources and one Python
 * file. It opens the project and asks the agent in a new conversation which build tool it uses,
 * offering every registered skill as a capability. Replies stream into a progress listener that
 * appends each reply fragment to a shared buffer. The test waits until the buffer echoes the
 * question, then checks the project-metadata line. The listener, the sign-in and the project are
 * released in finally.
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
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The project-metadata skill: the agent learns the language and build tool from the project's files. */
class ProjectMetadataSkillTest {
    @Test
    fun `the reply names the language and the build tool of a Maven project`() {
        // The directory is made under the path boot() returns and filled before the project is
        // opened, so the files exist from the start.
        val dir = TestHost.boot().resolve("maven-project")
        Files.createDirectories(dir.resolve("src/main/java"))
        Files.writeString(dir.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion></project>\n")
        Files.writeString(dir.resolve("src/main/java/App.java"), "class App {}\n")
        Files.writeString(dir.resolve("src/main/java/Util.java"), "class Util {}\n")
        // Two Java files against one Python file; the expected reply names Java alone as the
        // language.
        Files.writeString(dir.resolve("notes.py"), "print()\n")
        val project = TestHost.openProject("maven-project")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        // A StringBuffer is synchronized, which matters because the listener may append on another
        // thread than the one polling it.
        val reply = StringBuffer()
        // Only messages carrying a value.reply string add text; the safe calls skip any other
        // message.
        val progress = CopilotAgentConversationClient().registerProgressListener({ message: JsonObject, _ ->
            message.getAsJsonObject("value")?.get("reply")?.let { reply.append(it.asString) }
            false
        }, JsonObject::class.java)
        try {
            // blockingGet waits up to 30 seconds for the create request itself; the reply text
            // arrives separately through the listener.
            CopilotAgentConversationClient().createConversation(
                ConversationCreateCommand(turns = listOf(Turn("Which build tool is this?")), capabilities = Capabilities(ConversationSkill.registry.skillIds),
                    workspaceFolder = project.basePath)
            ).blockingGet(30, TimeUnit.SECONDS)

            TestHost.waitFor("the reply") { reply.contains("Which build tool is this?") }
            // The whole reply is passed as the failure message, so a wrong answer shows what the
            // agent said.
            assertTrue(reply.contains("Project language: Java, build tools: Maven"), reply.toString())
        } finally {
            // Disposing the handle unregisters the listener, so it does not collect replies from
            // later tests.
            Disposer.dispose(progress)
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
