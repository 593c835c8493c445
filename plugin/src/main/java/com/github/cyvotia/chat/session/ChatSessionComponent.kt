/*
 * Renders one chat session as a Swing panel: a toolbar at the top, a scrollable vertical stack of
 * message components in the centre, and follow-up suggestions above the input box at the bottom.
 * On construction it puts a welcome message at the front of the session's messages and draws every
 * welcome, response and query message in order. Sending a message adds a user bubble plus a
 * waiting Copilot placeholder, which the caller gets back to fill in, then locks the session.
 * Deleting a user bubble asks the conversation service to delete the turn of the response that
 * follows it, then drops both components.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.followup.FollowUpComponent
import com.github.cyvotia.chat.followup.FollowUpPanel
import com.github.cyvotia.chat.input.CopilotChatInputPanel
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.MessageComponent
import com.github.cyvotia.chat.message.MessagePanelScrollWorker
import com.github.cyvotia.chat.message.UserMessageComponent
import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel
import com.github.cyvotia.chat.window.actions.NewChatSessionAction
import com.github.cyvotia.chat.session.actions.DeleteAction
import com.github.cyvotia.chat.session.actions.RenameAction
import com.github.cyvotia.chat.session.component.ChatSessionToolBarComponent
import com.github.cyvotia.chat.session.component.ChatSessionTransitionalComponent
import com.github.cyvotia.chat.session.component.SecondaryTextLabel
import com.github.cyvotia.chat.window.actions.ConversationHistoryAction
import com.github.cyvotia.platform.utils.getProject
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.animation.strategy.EaseOut
import com.github.cyvotia.ui.dsl.animate
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.event.AncestorEvent

class ChatSessionComponent(
    val controller: ChatSessionController,
    private val log: Logger = GitHubLogger(ChatSessionComponent::class.java),
) : JPanel(BorderLayout()) {
    /**
     * Holds messages in display order; a query is followed by its response, and removeUserMessage
     * relies on that pairing.
     */
    private val messagePanel = VerticalStackWrappingPanel()
    val chatInputPanel = CopilotChatInputPanel(controller)
    private val scrollPane = JBScrollPane(messagePanel).apply {
        isOpaque = false
        viewport.isOpaque = false
        border = Style.Borders.ChatMessageScrollPaneBorder
    }

    /**
     * Used by addUserMessage to jump to the newest message.
     */
    private val stickyScrollingManager = StickyScrollingManager(messagePanel, scrollPane)
    private val followUpPanel = FollowUpPanel()
    private var toolbar: ChatSessionToolBarComponent? = null
    /**
     * Uses the session manager's project when it has one, otherwise falls back to getProject().
     */
    val dragAndDropFileListener =
        DragAndDropFileListener(controller.chatSessionManager.project ?: getProject())

    val messagePanelScrollWorker = if (ApplicationManager.getApplication().isHeadlessEnvironment) {
        null  // Don't start in headless environments
    } else {
        MessagePanelScrollWorker(controller, scrollPane).start()
    }

    init {

        // Drop listeners are attached once this panel joins a window hierarchy, so children added
        // during init are covered too.
        this.addAncestorListener(object : AncestorListenerAdapter() {
            override fun ancestorAdded(event: AncestorEvent?) {
                dragAndDropFileListener.addDragAndDropListenerToAllChildren(this@ChatSessionComponent)
            }
        })

        // Add welcome message to the session before rendering; a stored conversation gets it above its turns
        controller.session.messages.add(0, ChatMessage.welcomeMessage(controller.session.user.name))

        // Now add initial messages to the UI (including welcome message)
        controller.session.messages.forEach { message ->
            when (message.type) {
                // Message types other than these three are skipped, so they never get a component
                // here.
                ChatMessageType.WELCOME -> addWelcomeMessage(message)
                ChatMessageType.RESPONSE -> addCopilotMessage(message)
                ChatMessageType.QUERY -> addUserMessageComponent(message)
                else -> {
                    // no-op, other types are not added during init
                }
            }
        }

        // Stays hidden until updateFollowUps is given a non-empty list.
        followUpPanel.isVisible = false


        // Follow-ups sit directly above the input, and both share the SOUTH region of this panel.
        val textInputPanel = JPanel(BorderLayout()).apply {
            add(followUpPanel, BorderLayout.NORTH)
            add(chatInputPanel, BorderLayout.CENTER)
        }

        this.add(scrollPane, BorderLayout.CENTER)
        // Puts the toolbar in the NORTH region; the centre and south are added around it.
        updateToolbar()
        this.add(textInputPanel, BorderLayout.SOUTH)
        
        // Add mouse listeners to focus the chat input from anywhere
        this.addMouseListener(FocusMouseListener(chatInputPanel))
        scrollPane.addMouseListener(FocusMouseListener(chatInputPanel))
    }

    /**
     * The session's name with its history, new, rename and delete actions; rebuilt when the
     * session is renamed.
     */
    fun updateToolbar() {
        // The old toolbar is removed first so a rebuild leaves one toolbar child rather than
        // stacking stale ones.
        toolbar?.let { remove(it) }
        toolbar = ChatSessionToolBarComponent(
            SecondaryTextLabel(controller.session.name.value).also { it.foreground = Style.Colors.SECONDARY_TEXT },
            ConversationHistoryAction(controller, this),
            NewChatSessionAction(),
            RenameAction(controller),
            DeleteAction(controller.chatSessionManager.project, controller),
        ).also { add(it, BorderLayout.NORTH) }
        // Needed because children change after the panel may already be on screen.
        revalidate()
        repaint()
    }

    /** The cards this session is shown in: the session itself, or the list of all conversations. */
    val transitionalComponent: ChatSessionTransitionalComponent by lazy { ChatSessionTransitionalComponent(this) }

    fun setViewAll() = transitionalComponent.setViewAll()

    fun setChatSession() = transitionalComponent.setChatSession()

    /**
     * The welcome message is the only kind drawn with an entrance animation.
     */
    private fun addWelcomeMessage(message: ChatMessage) {
        messagePanel.add(
            MessageComponent(message, controller.conversationService, true).animate(
                EaseOut(16),
                180
            )
        )
    }

    private fun addCopilotMessage(message: ChatMessage) {
        messagePanel.add(CopilotMessageComponent(message, controller.conversationService))
    }


    /**
     * The session gets the new list at once, while the Swing changes are queued with invokeLater.
     */
    fun updateFollowUps(followUps: List<ChatFollowUp>) {
        controller.session.followUps = followUps
        ApplicationManager.getApplication().invokeLater {
            followUpPanel.removeAll()
            if (followUps.isEmpty()) {
                followUpPanel.isVisible = false
            } else {
                followUpPanel.isVisible = true
                followUps.forEach { followUp ->
                    followUpPanel.add(
                        FollowUpComponent(followUp) {
                            // Clicking a suggestion sends its text as a new user message, passing
                            // the follow-up along with it.
                            UserMessageListener.onUserMessage(followUp.message, controller.session, followUp)
                        }
                    )
                }
            }
            // Children were replaced, so layout is revalidated and the panel repainted.
            followUpPanel.revalidate()
            followUpPanel.repaint()
        }
    }

    /**
     * Returns Any only because the try expression yields either Unit or the logger's result;
     * callers ignore it.
     */
    private fun removeUserMessage(messageComponent: MessageComponent): Any = try {
        val components = messagePanel.components.toList()
        val index = components.indexOf(messageComponent)

        // For a stack [welcome, query, response], the query is at index 1, so index 2 < 3 and the
        // response at index 2 supplies the turn id.
        if (index + 1 < components.size) {
            // A non-MessageComponent at that slot throws ClassCastException, which the catch below
            // logs.
            val copilotMessageComponent = components[index + 1] as MessageComponent

            val conversationId = controller.session.conversationId
            val turnId = copilotMessageComponent.chatMessage.turnId

            // A turn is deleted only when both the conversation id and the response's turn id have
            // text; otherwise the failure is just logged.
            if (conversationId.isBlank() || turnId.isNullOrBlank()) {
                log.warn("Cannot delete message with empty conversation id or turn id")
            } else {
                val deleteTurnCommand = DeleteTurnCommand(
                    conversationId = conversationId,
                    turnId = turnId
                )
                controller.conversationService.deleteTurn(deleteTurnCommand)
            }

        } else {
            log.warn("Cannot delete message")
        }
    } catch (e: Exception) {
        log.warn("Failed to remove user message", e)
    } finally {
        // Runs even when the lookup, cast or delete call throws, so the bubble always leaves the
        // UI whether or not the server turn was deleted.
        messagePanel.removeComponentAndNext(messageComponent)
    }

    private fun addUserMessageComponent(message: ChatMessage) {
        // The delete callback hands this component to removeUserMessage.
        messagePanel.add(UserMessageComponent(message) { removeUserMessage(it) })
    }

    internal fun addUserMessage(message: ChatMessage): CopilotMessageComponent {
        addUserMessageComponent(message)

        // Placeholder response showing the localized waiting text until the caller replaces its
        // content.
        val placeholderMessage = CopilotMessageComponent(
            ChatMessage(
                user = Users.copilotUser,
                type = ChatMessageType.RESPONSE,
                content = CopilotBundle.get("copilot.chat.message.waiting.text")
            ), controller.conversationService
        )
        messagePanel.add(placeholderMessage)

        stickyScrollingManager.scrollToBottom()
        // Locking comes after the placeholder is on screen and the view has scrolled to it.
        controller.lockSession()

        return placeholderMessage
    }
}
