package com.github.cyvotia

import com.github.cyvotia.agent.CopilotAgentDataKeys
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
import com.intellij.idea.IdeHost
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.ide.CopyPasteManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.util.concurrent.TimeUnit

/** Agent-mode chat: the actions of an answer. */
class AgentModeTest {
    private fun answer(chatMode: String, vararg contents: MessageContent) =
        CopilotAgentMessage(type = CopilotAgentMessageType.RESPONSE, user = Users.copilotUser, chatMode = chatMode)
            .apply { contents.forEach { this.contents.add(it) } }

    private fun event(message: CopilotAgentMessage) = AnActionEvent.createEvent(
        SimpleDataContext.builder().add(CopilotAgentDataKeys.MESSAGE, message).build(), Presentation(), ActionPlaces.UNKNOWN, null, null
    )

    @Test
    fun copyMessageCopiesTheFirstTextOfAnAskAnswer() {
        val project = TestHost.openProject("agent-mode-project")
        val action = CopyMessageContentsAction()
        val ask = answer("Ask", MessageContent.References(emptyList()).hide(), MessageContent.Markdown("The answer is `42`."))
        val notifications = NotificationsManagerImpl.all.size

        val event = TestHost.onEdt { event(ask).also { action.update(it) } }
        assertTrue(event.presentation.isEnabledAndVisible, "offered on an Ask answer with text")
        TestHost.onEdt { action.actionPerformed(event) }

        assertEquals("The answer is `42`.", CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor))
        assertEquals(notifications + 1, NotificationsManagerImpl.all.size, "the copy is notified")

        val agentAnswer = TestHost.onEdt { event(answer("Agent", MessageContent.Markdown("Done."))).also { action.update(it) } }
        assertFalse(agentAnswer.presentation.isEnabledAndVisible, "not offered on an Agent answer")
        IdeHost.closeProject(project)
    }

    @Test
    fun `the helpful button rates the answer's turn at the agent`() {
        val project = TestHost.openProject("agent-rating-project")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val created = CopilotAgentConversationClient().createConversation(
                ConversationCreateCommand(turns = listOf(Turn("Explain this project")), workspaceFolder = project.basePath)
            ).blockingGet(30, TimeUnit.SECONDS)!!
            val answer = answer("Agent").apply { turnId = created.turnId }
            val bus = CopilotMessageBus()
            val published = mutableListOf<ChatMessageRating>()
            bus.subscribe(RatingEventListener.TOPIC, object : RatingEventListener {
                override fun onRating(message: Message, rating: ChatMessageRating) { published += rating }
            })
            val context = SimpleDataContext.builder().add(CopilotAgentDataKeys.MESSAGE, answer)
                .add(CopilotAgentDataKeys.SESSION, CopilotAgentSession(conversationId = created.conversationId))
                .add(CopilotAgentDataKeys.MESSAGE_BUS, bus).build()

            TestHost.onEdt { HelpfulAction().actionPerformed(AnActionEvent.createEvent(context, Presentation(), ActionPlaces.UNKNOWN, null, null)) }

            TestHost.waitFor("the agent to record the rating") { TestHost.logText().contains("turn ${created.turnId} rated 1") }
            assertEquals(ChatMessageRating.HELPFUL, answer.rating)
            assertEquals(listOf(ChatMessageRating.HELPFUL), published)
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
