/*
 * Builds the Swing view of one chat session. The message stack sits in a scroll pane in the
 * center, a toolbar sits on top, and a follow-up strip sits above the text input at the bottom.
 * The init block replays the session's non-deleted messages into messagePanel and then lays out
 * the regions. Callers later append a user message with a waiting response placeholder, which
 * scrolls to the bottom and locks the session. Callers can also push follow-ups, which are rebuilt
 * on the UI thread. Deleting a user message removes it with the component after it and deletes
 * that component's turn through the controller and conversation service.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.actions.PopupActionGroup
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
import com.github.cyvotia.chat.message.isNotDeleted
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.actions.DeleteAction
import com.github.cyvotia.chat.session.actions.RenameAction
import com.github.cyvotia.chat.session.listener.DragAndDropFileListener
import com.github.cyvotia.chat.session.listener.FocusMouseListener
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.chat.window.actions.ConversationHistoryAction
import com.github.cyvotia.chat.window.actions.NewConversationAction
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.animation.strategy.EaseOut
import com.github.cyvotia.ui.dsl.animate
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.event.AncestorEvent

/**
 * Uses BorderLayout regions: NORTH for the toolbar, CENTER for the message scroll pane, SOUTH for
 * follow-ups plus input. The log parameter defaults to a GitHubLogger, so another Logger can be
 * passed in.
 */
class ChatSessionComponent(
    val controller: ChatSessionController,
    private val log: Logger = GitHubLogger(ChatSessionComponent::class.java),
) : JPanel(BorderLayout()) {
    /**
     * Children are appended in conversation order. removeUserMessage relies on positions here,
     * expecting each user message to be directly followed by its response component.
     */
    private val messagePanel = VerticalStackWrappingPanel()
    val chatInputPanel = CopilotChatInputPanel(controller)
    /**
     * Stays null until the first updateToolbarForController call. It is kept so a rebuild can
     * remove the previous toolbar before adding a new one.
     */
    private var toolBarComponent: ChatSessionToolBarComponent? = null
    /**
     * The pane and its viewport are made non-opaque so the parent's background shows behind the
     * messages.
     */
    private val scrollPane =
        JBScrollPane(messagePanel).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = Style.Borders.chatMessageScrollPaneBorder
        }
    /**
     * Shares the same panel and pane as the view. addUserMessageWithResponsePlaceholder uses it to
     * jump to the newest message.
     */
    private val stickyScrollingManager = StickyScrollingManager(this.messagePanel, this.scrollPane)

    private val followUpPanel = FollowUpPanel()
    /**
     * Falls back to the top-level project when the session manager reports no project.
     */
    val dragAndDropFileListener = DragAndDropFileListener(controller.chatSessionManager.project ?: project)
    /**
     * In a headless application no worker is created and the field stays null. Otherwise it holds
     * whatever start() returns.
     */
    val messagePanelScrollWorker =
        if (ApplicationManager.getApplication().isHeadlessEnvironment) {
            null
        } else {
            MessagePanelScrollWorker(this.controller, this.scrollPane).start()
        }

    init {
        this.addAncestorListener(
            object : AncestorListenerAdapter() {
                override fun ancestorAdded(event: AncestorEvent?) {
                    // The whole child tree is walked at attach time, so every component present
                    // when the panel enters a hierarchy gets the file drop listener.
                    dragAndDropFileListener.addDragAndDropListenerToAllChildren(this@ChatSessionComponent)
                }

                // This method gets invoked when the component becomes visible in the view hierarchy
                // (like when a dialog is opened) or when the component is added to a parent container.
            },
        )

        // Deleted messages are skipped, and types other than WELCOME, QUERY and RESPONSE are
        // ignored. The welcome animates only when the session holds exactly one message, counted
        // including deleted ones. A fresh session with just the welcome animates, while a reopened
        // session with five messages adds it statically.
        controller.session.messages
            .filter { it.isNotDeleted() }
            .forEach {
                when (it.type) {
                    ChatMessageType.WELCOME -> this.addWelcomeMessage(it, controller.session.messages.size == 1)
                    ChatMessageType.QUERY -> addUserMessage(it)
                    ChatMessageType.RESPONSE -> addCopilotMessage(it)
                    else -> {}
                }
            }

        // Stays hidden until updateFollowUps receives a non-empty list.
        followUpPanel.isVisible = false

        val textInputPanel = JPanel(BorderLayout()).apply {
            add(followUpPanel, BorderLayout.NORTH)
            add(chatInputPanel, BorderLayout.CENTER)
        }

        this.add(scrollPane, BorderLayout.CENTER)
        this.updateToolbarForController(controller)
        this.add(textInputPanel, BorderLayout.SOUTH)
        // Add focus listener to focus text input area when the main panel or scroll pane is clicked
        this.addMouseListener(FocusMouseListener(chatInputPanel.textInputArea))
        // Both the panel and the scroll pane get a listener, so clicks on either move focus to the
        // text input.
        this.scrollPane.addMouseListener(FocusMouseListener(chatInputPanel.textInputArea))
    }

    /**
     * Rebuilds the toolbar from scratch with history, new conversation, and a More Options popup
     * holding rename and delete. The session name's value is read once, so the label shows the
     * name at call time.
     */
    fun updateToolbarForController(chatSessionController: ChatSessionController) {
        val actions = mutableListOf<AnAction>()
        actions += ConversationHistoryAction(chatSessionController, this)
        actions += NewConversationAction()
        actions += PopupActionGroup(
            "More Options",
            actions = arrayOf(
                RenameAction(chatSessionController),
                DeleteAction(project, chatSessionController),
            ),
        )
        // Removing the old toolbar first keeps a single component in the NORTH region across
        // repeated calls.
        toolBarComponent?.let {
            this.remove(it)
        }
        val label = SecondaryTextLabel(chatSessionController.session.name.value).also {
            it.foreground = Style.Colors.SECONDARY_TEXT
        }
        toolBarComponent = ChatSessionToolBarComponent(
            label,
            *actions.toTypedArray(),
        ).also {
            this.add(it, BorderLayout.NORTH)
        }

        // Needed after swapping components in a displayed container so layout and painting pick up
        // the change.
        this.revalidate()
        this.repaint()
    }

    private fun addWelcomeMessage(
        message: ChatMessage,
        animate: Boolean = true,
    ) {
        // The animated branch wraps the component with an EaseOut strategy; the other branch adds
        // an identical component directly.
        if (animate) {
            messagePanel.add(
                animate(
                    MessageComponent(
                        chatMessage = message,
                        conversationService = controller.conversationService,
                        isWelcomeMessage = true,
                    ),
                    EaseOut(16),
                    180,
                ),
            )
        } else {
            messagePanel.add(
                MessageComponent(
                    chatMessage = message,
                    conversationService = controller.conversationService,
                    isWelcomeMessage = true,
                ),
            )
        }
    }

    private fun addCopilotMessage(message: ChatMessage) {
        val messageComponent = CopilotMessageComponent(message, controller.conversationService)
        messageComponent.references = toChatReferences(message.references)
        messagePanel.add(messageComponent)
    }

    /**
     * Every file becomes a FILE reference, and the map always has that one key. Two files give
     * {FILE: [a, b]}; no files give {FILE: []}.
     */
    private fun toChatReferences(files: List<VirtualFile>): Map<ReferenceType, List<ChatReference>> {
        val references = mutableListOf<ChatReference>()
        for (reference in files) {
            references.add(ChatReference(ReferenceType.FILE, reference.getUri()))
        }
        return mapOf(ReferenceType.FILE to references)
    }

    fun updateFollowUps(followUps: List<ChatFollowUp>) {
        // The session's list is updated immediately on the calling thread, while the UI rebuild is
        // deferred with invokeLater.
        controller.session.followUps = followUps
        ApplicationManager.getApplication().invokeLater {
            // Clearing first makes repeated calls replace the follow-ups instead of appending to
            // them.
            followUpPanel.removeAll()

            if (followUps.isEmpty()) {
                followUpPanel.isVisible = false
            } else {
                followUpPanel.isVisible = true
                for (followUp in followUps) {
                    followUpPanel.add(
                        FollowUpComponent(followUp) {
                            // Clicking a follow-up sends its message through the same listener
                            // used for typed input, passing the follow-up along.
                            UserMessageListener.onUserMessage(followUp.message, controller.session, followUp)
                        },
                    )
                }
            }

            followUpPanel.revalidate()
            followUpPanel.repaint()
        }
    }

    private fun removeUserMessage(message: MessageComponent) {
        try {
            // Assumes the next child is the response MessageComponent whose turnId identifies the
            // pair. With [welcome, q1, r1, q2, r2], deleting q2 (index 3) finds r2. Because 3+2
            // equals 5, it is the last pair and active responses are stopped. Deleting q1 (index
            // 1) gives 3, not 5, so nothing is stopped. A failed cast is caught and logged.
            val index = messagePanel.components.indexOf(message)

            if (index + 1 < messagePanel.components.size) {
                val nextComponent = messagePanel.components[index + 1] as MessageComponent
                val conversationId = controller.session.conversationId
                val nextComponentId = nextComponent.chatMessage.turnId

                // If the user has clicked the delete turn button, we need to cancel the current response if it exists
                // Cancel only if we delete the last pair and cancel the last request (when next component is the last in the messagePanel)
                if (index + 2 == messagePanel.components.size) {
                    controller.stopActiveResponses()
                }

                // Set this turn as soft deleted
                nextComponentId?.let { turnId -> controller.softDeleteTurn(turnId) }

                if (conversationId.isNullOrBlank() || nextComponentId.isNullOrBlank()) {
                    log.warn("Cannot delete message with empty conversation id or turn id")
                } else {
                    // Call the conversation API to delete turn on the server
                    controller.conversationService.deleteTurn(
                        DeleteTurnCommand(
                            conversationId = conversationId,
                            turnId = nextComponentId,
                        ),
                    )
                }
            } else {
                // Reached when the user message is the last child, so no response component exists
                // yet to take a turn id from.
                log.warn("Cannot delete message")
            }
        } catch (e: Exception) {
            log.warn("Failed to remove user message", e)
        } finally {
            // Runs in finally, so the panel removal happens whether the server call was skipped,
            // succeeded or threw.
            messagePanel.removeComponentAndNext(message)
        }
    }

    private fun addUserMessage(message: ChatMessage) {
        messagePanel.add(
            UserMessageComponent(
                chatMessage = message,
                onDeleteMessage = {
                    removeUserMessage(it)
                },
                conversationService = controller.conversationService,
            ),
        )
    }

    /**
     * Adds the user message and then the placeholder, keeping each pair adjacent as
     * removeUserMessage expects. The placeholder is authored by the Copilot user with bundle
     * waiting text, and it is returned so the caller can fill in the response.
     */
    internal fun addUserMessageWithResponsePlaceholder(message: ChatMessage): CopilotMessageComponent {
        addUserMessage(message)
        val responseMessageComponent =
            CopilotMessageComponent(
                ChatMessage(
                    Users.copilotUser,
                    ChatMessageType.RESPONSE,
                    CopilotBundle.get("copilot.chat.message.waiting.text"),
                ),
                controller.conversationService,
            )
        messagePanel.add(responseMessageComponent)
        stickyScrollingManager.scrollToBottom()
        // The session is locked only after both components are added and the view is scrolled.
        controller.lockSession()
        return responseMessageComponent
    }
}
