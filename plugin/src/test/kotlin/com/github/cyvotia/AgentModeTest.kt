/*
 * Tests the actions on an agent-mode answer against a running IDE host and agent process: copying
 * an answer's text, rating it as helpful, and restoring and redoing a request's file edits. The
 * two private helpers build a Copilot RESPONSE message in a chosen chat mode and wrap it in an
 * action event whose data context holds only that message. Each test opens its own project and
 * closes it at the end. The two tests that talk to the agent wait for its process, sign in if
 * needed, and sign out in a finally block only when they did the sign-in themselves. The restore
 * test drives the real chat window through prompts, clicks and dialogs. It polls with
 * TestHost.waitFor, because the agent's edits show up some time after each prompt.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.input.CopilotAgentInputWorkingSetPanel
import com.github.cyvotia.agent.input.ItemPanel
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.ReDoLastRequestAction
import com.github.cyvotia.agent.message.RestoreAction
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.actions.CopyMessageContentsAction
import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.message.hide
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.agent.rating.RatingEventListener
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationCreateCommand
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.diff.DiffService
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.SwingUtilities
import java.util.concurrent.TimeUnit

/** Agent-mode chat: the actions of an answer. */
class AgentModeTest {
    /**
     * Contents are appended in argument order, so the first vararg becomes the message's first
     * content. The copy test uses this to put a hidden References block ahead of the Markdown.
     */
    private fun answer(chatMode: String, vararg contents: MessageContent) =
        CopilotAgentMessage(type = CopilotAgentMessageType.RESPONSE, user = Users.copilotUser, chatMode = chatMode)
            .apply { contents.forEach { this.contents.add(it) } }

    /**
     * Each call builds a fresh Presentation, so update() writes its enabled and visible decision
     * into this event alone, and the caller reads it from there. The place is
     * ActionPlaces.UNKNOWN, and both trailing arguments are null.
     */
    private fun event(message: CopilotAgentMessage) = AnActionEvent.createEvent(
        SimpleDataContext.builder().add(CopilotAgentDataKeys.MESSAGE, message).build(), Presentation(), ActionPlaces.UNKNOWN, null, null
    )

    @Test
    fun copyMessageCopiesTheFirstTextOfAnAskAnswer() {
        val project = TestHost.openProject("agent-mode-project")
        val action = CopyMessageContentsAction()
        // The first content is a hidden References block, so the expected clipboard text shows
        // that the copy skips it and takes the Markdown.
        val ask = answer("Ask", MessageContent.References(emptyList()).hide(), MessageContent.Markdown("The answer is `42`."))
        // The notification count is taken before the copy, so the later check asks for exactly one
        // new notification and does not depend on notifications from earlier tests.
        val notifications = NotificationsManagerImpl.all.size

        // The same event object goes to update() and then to actionPerformed, because its
        // presentation holds the availability result that the next assertion reads.
        val event = TestHost.onEdt { event(ask).also { action.update(it) } }
        assertTrue(event.presentation.isEnabledAndVisible, "offered on an Ask answer with text")
        TestHost.onEdt { action.actionPerformed(event) }

        // The backticks are expected in the clipboard, so the Markdown source is copied as it is,
        // not as rendered text.
        assertEquals("The answer is `42`.", CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))
        assertEquals(notifications + 1, NotificationsManagerImpl.all.size, "the copy is notified")

        // This answer has Markdown text too, so hiding the action here shows that availability
        // depends on the chat mode and not only on whether the answer has text.
        val agentAnswer = TestHost.onEdt { event(answer("Agent", MessageContent.Markdown("Done."))).also { action.update(it) } }
        assertFalse(agentAnswer.presentation.isEnabledAndVisible, "not offered on an Agent answer")
        IdeHost.closeProject(project)
    }

    @Test
    fun `the helpful button rates the answer's turn at the agent`() {
        val project = TestHost.openProject("agent-rating-project")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        // signInIfNeeded returns whether this test signed in, so the finally block undoes only its
        // own sign-in.
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            // Creates a real conversation with the agent, so the answer can carry a turn id that
            // the agent knows. blockingGet waits at most 30 seconds, and a null result fails the
            // test at the !!.
            val created = CopilotAgentConversationClient().createConversation(
                ConversationCreateCommand(turns = listOf(Turn("Explain this project")), workspaceFolder = project.basePath)
            ).blockingGet(30, TimeUnit.SECONDS)!!
            // The answer has no contents, because only its turnId matters: the agent is expected
            // to log the rating against that turn.
            val answer = answer("Agent").apply { turnId = created.turnId }
            // A private bus is used, so the published list collects only this action's rating
            // events. The listener is subscribed before the click so that no event is missed.
            val bus = CopilotMessageBus()
            val published = mutableListOf<ChatMessageRating>()
            bus.subscribe(RatingEventListener.TOPIC, object : RatingEventListener {
                override fun onRating(message: Message, rating: ChatMessageRating) { published += rating }
            })
            // The data context gives the action the answer, a session tied to the created
            // conversation id, and the private bus.
            val context = SimpleDataContext.builder().add(CopilotAgentDataKeys.MESSAGE, answer)
                .add(CopilotAgentDataKeys.SESSION, CopilotAgentSession(conversationId = created.conversationId))
                .add(CopilotAgentDataKeys.MESSAGE_BUS, bus).build()

            TestHost.onEdt { HelpfulAction().actionPerformed(AnActionEvent.createEvent(context, Presentation(), ActionPlaces.UNKNOWN, null, null)) }

            // Polls the log for the agent's line naming this turn, with the helpful rating logged
            // as 1.
            TestHost.waitFor("the agent to record the rating") { TestHost.logText().contains("turn ${created.turnId} rated 1") }
            assertEquals(ChatMessageRating.HELPFUL, answer.rating)
            // Exactly one rating event must be published, so a repeated or missing publish fails
            // this check.
            assertEquals(listOf(ChatMessageRating.HELPFUL), published)
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }

    @Test
    fun `restoring a request puts its files back as they were before it, keeps an undone edit undone, and Redo brings the request back`() {
        // showWindow is true because the test later finds buttons by isShowing, which is false for
        // components that are not on screen.
        val project = TestHost.openProject("agent-restore-project", showWindow = true)
        val calcText = "public class Calc {\n    int add(int a, int b) {\n        return a + b;\n    }\n}\n"
        val mainText = "fun main() {\n    val c = 1 + 2\n    println(c)\n}\n"
        // Creates the src directory before writing Calc.java; Main.kt on the next line is written
        // into that same directory, so the order of these two writes matters.
        val calcPath = Files.writeString(Files.createDirectories(Path.of(project.basePath!!, "src")).resolve("Calc.java"), calcText)
        val mainPath = Files.writeString(Path.of(project.basePath!!, "src", "Main.kt"), mainText)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            TestHost.chooseChatMode(window, "Agent")
            // refreshAndFindFileByPath makes the virtual file system see files written through
            // java.nio; the !! fails the test if a file is not found.
            val calc = LocalFileSystem.getInstance().refreshAndFindFileByPath(calcPath.toString())!!
            val main = LocalFileSystem.getInstance().refreshAndFindFileByPath(mainPath.toString())!!
            // text reads the editor Document, not the disk, so it reflects edits that have not
            // been saved. pending asks DiffService, and workingSet reads the file list of the
            // first working-set panel.
            fun text(file: com.intellij.openapi.vfs.VirtualFile) = TestHost.onEdt { FileDocumentManager.getInstance().getDocument(file)!!.text }
            fun pending(file: com.intellij.openapi.vfs.VirtualFile) = TestHost.onEdt { DiffService.getInstance(project).hasPendingDiff(file) }
            fun workingSet() = TestHost.onEdt { TestHost.components(window.component).filterIsInstance<CopilotAgentInputWorkingSetPanel>().first().workingSetViewModel.workingSetFiles }

            TestHost.sendPrompt(input, "edit file src/Calc.java to public class Calc {}")
            TestHost.waitFor("the agent's edit of Calc.java") { pending(calc) }
            // Polls until find returns a non-null value, keeps that value in found, and returns
            // it. This lets a wait both wait for a component and hand it back.
            fun <T : Any> shown(what: String, find: () -> T?): T {
                var found: T? = null
                TestHost.waitFor(what) { found = TestHost.onEdt(find); found != null }
                return found!!
            }
            val undoAll = shown("Undo All") { TestHost.components(window.component).filterIsInstance<JButton>().firstOrNull { it.isShowing && it.text == "Undo All" } }
            // The click goes through invokeLater instead of onEdt, so the test thread does not
            // block while the confirmation dialog is open; the test then waits for that dialog and
            // answers it.
            SwingUtilities.invokeLater { undoAll.doClick() }
            val confirm = TestHost.waitForDialog("Undo All Changes?")
            SwingUtilities.invokeLater { TestHost.components(confirm).filterIsInstance<JButton>().first { it.text == "Yes, Undo" }.doClick() }
            // Calc.java is back to its original text and out of the working set. This is the
            // undone edit that the restore below must leave undone.
            TestHost.waitFor("Calc.java back") { text(calc) == calcText && calc !in workingSet() }

            // This second request, the one that edits Main.kt, is the request that gets restored
            // and redone.
            TestHost.sendPrompt(input, "edit file src/Main.kt to fun main() = println(7)")
            TestHost.waitFor("the agent's edit of Main.kt") { pending(main) }
            // The pointer over the last request shows its Restore button.
            fun restoreLastRequest() {
                // On every poll, picks the last QUERY component, which is the most recent request.
                // It sends MOUSE_ENTERED at (1,1) to each of its subcomponents until a showing
                // RestoreAction button appears.
                val restore = shown("the request's Restore button") {
                    val request = TestHost.components(window.component).filterIsInstance<CopilotAgentMessageComponent>().last { it.message.type == CopilotAgentMessageType.QUERY }
                    TestHost.components(request).forEach { it.dispatchEvent(MouseEvent(it, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false)) }
                    TestHost.components(request).filterIsInstance<ActionButton>().firstOrNull { it.isShowing && it.getAction() is RestoreAction }
                }
                // Clicked through invokeLater because a confirmation dialog follows, and the next
                // line answers it with "Yes".
                SwingUtilities.invokeLater { restore.click() }
                TestHost.answerDialog("Restore the files to their state before this request", "Yes")
            }
            restoreLastRequest()
            TestHost.waitFor("both files as they were before the request, the undone edit still undone") {
                // Restore must put Main.kt back, must not reapply Calc.java's undone edit, and
                // must leave no pending diff and an empty working set.
                text(main) == mainText && text(calc) == calcText && !pending(main) && !pending(calc) && workingSet().isEmpty()
            }

            // Finds the showing ReDoLastRequestAction button and clicks it directly on the EDT.
            fun redo() = shown("Redo") { TestHost.components(window.component).filterIsInstance<ActionButton>().firstOrNull { it.isShowing && it.getAction() is ReDoLastRequestAction } }
                .let { redo -> TestHost.onEdt { redo.click() } }
            redo()
            // Redo brings back only Main.kt's edit, as a pending diff with Main.kt alone in the
            // working set. trim ignores surrounding whitespace such as a trailing newline.
            TestHost.waitFor("the request's edit back for Keep or Undo") { pending(main) && text(main).trim() == "fun main() = println(7)" && workingSet() == listOf(main) }
            assertEquals(calcText, text(calc))

            // Restoring a later request leaves the earlier request's pending edit of Main.kt pending.
            TestHost.sendPrompt(input, "edit file src/Calc.java to public class Calc {}")
            // A third request edits Calc.java again; restoring it checks that an earlier request's
            // pending edit of Main.kt is left alone.
            TestHost.waitFor("the agent's edit of Calc.java") { pending(calc) }
            restoreLastRequest()
            TestHost.waitFor("Calc.java back, Main.kt's edit still pending") { text(calc) == calcText && !pending(calc) && pending(main) && workingSet() == listOf(main) }

            // Main.kt's edit undone from its row stays undone after Redo, which brings back only the redone request's edit.
            TestHost.onEdt {
                // Finds the working-set row whose file is Main.kt and clicks its Discard button.
                TestHost.components(window.component).filterIsInstance<ItemPanel>().first { it.file == main }
                    .let { row -> TestHost.components(row).filterIsInstance<ActionButton>().first { it.presentation.text == "Discard" }.click() }
            }
            TestHost.waitFor("Main.kt's edit undone") { text(main) == mainText && !pending(main) && workingSet().isEmpty() }
            redo()
            TestHost.waitFor("the redone request's edit of Calc.java back") { pending(calc) && text(calc).trim() == "public class Calc {}" }
            // The working set must be exactly Calc.java, so Main.kt's discarded edit must not come
            // back with the redo.
            assertEquals(listOf(calc), workingSet())
            assertEquals(mainText, text(main))
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
