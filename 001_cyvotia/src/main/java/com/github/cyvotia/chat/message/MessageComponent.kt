/*
 * Renders one chat message as a Swing panel: a header row with the user's icon and name, a hidden
 * step panel, a content area of rendered markdown and code-block components, and optional
 * notifications and references. The constructor renders the message according to its status.
 * During streaming, updateContent appends each chunk and reparses the whole text into markdown
 * partials. diffContent then compares the partial count with the content panel's component count
 * to decide whether to rewrite the last component or append new ones. noMoreUpdates ends the
 * stream and calls the onNoMoreUpdates hook, which subclasses override.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.asInput
import com.github.cyvotia.chat.agent.avatar
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial
import com.github.cyvotia.chat.formatting.Markdown.MarkdownType
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.auth.RemoteAgentAuthPanel
import com.github.cyvotia.chat.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ChatReferencesListPanel
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.opaque
import com.github.cyvotia.ui.component.update
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.util.Locale

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel

import org.jdesktop.swingx.VerticalLayout

/**
 * The locale is read from the chat language setting once, at construction. The first flag only
 * changes the border, and only when the panel is in panel view and the message has no confirmation
 * response.
 */
open class MessageComponent(
    val chatMessage: ChatMessage,
    val conversationService: ConversationService,
    val project: Project,
    first: Boolean = false,
    val isPanelView: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators,
    protected val log: Logger = GitHubLogger(MessageComponent::class.java),
    private val locale: Locale = CopilotChatLocale.getLocaleByLanguageName(
        CopilotApplicationSettings.settings().chatNaturalLanguage,
    ),
) : JPanel(),
    UpdatableComponent {

    /**
     * Starts as an unattached transparent panel. replaceActionPanels sets it to the container it
     * installs, so setUnexpectedError and setAuthorizationRequired always remove whatever
     * container is current from topLinePanel.
     */
    protected var combinedActionPanel: JComponent = JPanel().opaque(false)

    /**
     * Wraps both panels in one left-aligned row with 5px horizontal gaps and places that row in
     * the EAST slot of the header.
     */
    fun replaceActionPanels(
        actionPanel: JPanel = JPanel(),
        developerActionPanel: JPanel = JPanel(),
    ) {
        actionPanel.opaque(false)
        developerActionPanel.opaque(false)

        val panelContainer = JPanel(
            FlowLayout(FlowLayout.LEFT, 5, 0),
        ).apply {
            isOpaque = false
        }

        // The developer panel appears only when chat debug tools are enabled and it has children.
        // A 1px line on its right edge plus 5px of padding separates it from the normal actions.
        if (Configuration.isChatDebugToolsEnabled() && developerActionPanel.components.isNotEmpty()) {
            developerActionPanel.border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                BorderFactory.createEmptyBorder(0, 0, 0, 5),
            )
            panelContainer.add(developerActionPanel)
        }

        panelContainer.add(actionPanel)

        topLinePanel.remove(combinedActionPanel)
        combinedActionPanel = panelContainer
        topLinePanel.add(
            combinedActionPanel,
            BorderLayout.EAST,
        )
    }

    private val contentPanel = JPanel(
        BorderLayout(),
    ).opaque(false)

    /**
     * Built only when the message has a user: a horizontal row holding the icon, the bold name,
     * and optional "used …" and confirmation-state labels.
     */
    private val userPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        chatMessage.user?.let { user ->
            val avatar = chatMessage.agent?.avatar
            // For a response with an agent avatar, both icons share a 44x26 layered pane (24*2-4).
            // The user icon spans x 0–24 and the agent icon x 20–44, so they overlap by 4px.
            // PALETTE_LAYER sits above DEFAULT_LAYER, so the user icon is drawn on top in the
            // overlap.
            val icon = if (isResponse(chatMessage.type) && avatar != null) {
                val computedSizeForIconInLayer = 24
                val overlap = 4
                JLayeredPane().apply {
                    preferredSize = Dimension(computedSizeForIconInLayer * 2 - overlap, 26)
                    // JLayeredPane positions its children by their bounds, so pinning the minimum,
                    // preferred and maximum sizes keeps the BoxLayout row from stretching or
                    // shrinking the pane.
                    minimumSize = preferredSize
                    maximumSize = preferredSize
                    setBounds(0, 0, preferredSize.width, preferredSize.height)

                    val userIcon = JLabel(user.icon.icon).apply {
                        setBounds(0, 0, computedSizeForIconInLayer, computedSizeForIconInLayer)
                    }
                    add(userIcon, JLayeredPane.PALETTE_LAYER)

                    val agentIcon = JLabel(avatar.small.icon).apply {
                        setBounds(
                            computedSizeForIconInLayer - overlap,
                            0,
                            computedSizeForIconInLayer,
                            computedSizeForIconInLayer,
                        )
                    }
                    add(agentIcon, JLayeredPane.DEFAULT_LAYER)
                }
            } else {
                user.icon
            }
            add(icon)
            add(
                JLabel(user.name).apply {
                    border = Style.Borders.userNameBorder
                    // Derives a bold font from the label's own font, keeping its family and size.
                    font =
                        Font(
                            font.name,
                            Font.BOLD,
                            font.size,
                        )
                },
            )
            if (isResponse(chatMessage.type) && chatMessage.agent != null) {
                add(
                    JLabel(
                        "used ${chatMessage.agent?.asInput}",
                    ).apply {
                        border = Style.Borders.userNameBorder
                        foreground = Style.Colors.SECONDARY_TEXT
                    },
                )
            }
            // Shown only for a message whose content is exactly empty and which carries a
            // confirmation response. For example, state "accepted" is shown as "accepted
            // confirmation".
            if (chatMessage.content == "" && chatMessage.confirmationResponse != null) {
                chatMessage.confirmationResponse!!.let { confirmationResponse ->
                    add(
                        JLabel("${confirmationResponse.state} confirmation").apply {
                            border = Style.Borders.userNameBorder
                            foreground = Style.Colors.SECONDARY_TEXT
                        },
                    )
                }
            }
        }
    }

    /**
     * The header holds the user row in the WEST slot; the EAST slot is filled later by
     * replaceActionPanels.
     */
    private val topLinePanel = JPanel(BorderLayout()).apply {
        add(userPanel, BorderLayout.WEST)
        border = Style.Borders.messageHeaderBorder
        isOpaque = false
    }

    /**
     * Accept and dismiss call confirm with "accepted" or "dismissed". The init block passes
     * answered = true for a request that is already stored on the message.
     */
    fun addConfirmationDialog(confirmationRequest: ConfirmationRequest, answered: Boolean = false) {
        JPanel().apply {
            layout = BorderLayout()
            add(
                ConfirmationPanel(
                    confirmationRequest,
                    { confirm("accepted", confirmationRequest) },
                    { confirm("dismissed", confirmationRequest) },
                    answered,
                ),
                BorderLayout.CENTER,
            )
            addMessageNotificationComponent(this)
        }
    }

    /**
     * The severity string is mapped through NotificationStyle.fromString before the panel is
     * built.
     */
    fun addMessageNotification(chatNotification: ChatNotification) {
        val severity = NotificationStyle.fromString(chatNotification.severity)
        addMessageNotificationComponent(MessageNotificationPanel(severity, chatNotification.message))
    }

    /**
     * All notifications and confirmation dialogs stack in one vertical panel in the NORTH slot of
     * messageCenterContent. That panel is created lazily on first use, with 0/8/12/8 padding.
     */
    private fun addMessageNotificationComponent(component: JComponent) {
        val layout = (messageCenterContent.layout as BorderLayout)
        val existingPanel = layout.getLayoutComponent(BorderLayout.NORTH) as JPanel?
        val panel = existingPanel ?: JPanel(VerticalLayout()).also {
            it.border = BorderFactory.createEmptyBorder(0, 8, 12, 8)
            messageCenterContent.add(it, BorderLayout.NORTH)
        }
        // An empty label with an 8px top border separates consecutive entries, but only when the
        // previous entry is a MessageNotificationPanel, not a confirmation panel.
        if (panel.components.lastOrNull() is MessageNotificationPanel) {
            JLabel().apply {
                border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
                panel.add(this)
            }
        }
        panel.add(component)
    }

    /**
     * Answers the confirmation by sending an empty user message to the current session. The
     * message carries a ConfirmationResponse that copies the agent slug and confirmation payload
     * from the request.
     */
    private fun confirm(state: String, confirmationRequest: ConfirmationRequest) {
        UserMessageListener.onUserMessage(
            "",
            conversationService.sessionController.session,
            null,
            ConfirmationResponse(
                agentSlug = confirmationRequest.agentSlug,
                state = state,
                confirmation = confirmationRequest.confirmation,
            ),
            null,
        )
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order. These panels must
     * therefore stay above the init block, which uses them. The panel starts hidden and holds a
     * snapshot of the message's steps.
     */
    val stepPanel = StepPanelComponent(chatMessage.steps.values.toMutableList()).apply {
        isVisible = false
    }
    /**
     * diffContent counts every child here against the number of parsed partials. Error,
     * notification and auth components added to this panel therefore count too.
     */
    private var messageContentPanel = MessageContentPanel()
    /**
     * The CENTER slot holds the content; the NORTH slot later receives the notification stack.
     */
    protected var messageCenterContent = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(messageContentPanel, BorderLayout.CENTER)
    }

    /**
     * Layout: steps in NORTH, content in CENTER, and references (added by setReferences) in SOUTH.
     */
    protected val messagePanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(stepPanel, BorderLayout.NORTH)
        add(messageCenterContent, BorderLayout.CENTER)
    }

    /**
     * Rendering by status happens before the header and body are attached. Any status other than
     * the four listed renders no content.
     */
    init {
        layout = BorderLayout()
        when (chatMessage.status) {
            ChatMessageStatus.OK -> setOk(chatMessage)
            ChatMessageStatus.ERROR -> setError(chatMessage.content)
            ChatMessageStatus.FILTERED -> setFilter(chatMessage.content)
            ChatMessageStatus.CANCELLED -> setCancelled(chatMessage.content)
            else -> {}
        }
        contentPanel.add(topLinePanel, BorderLayout.NORTH)
        contentPanel.add(messagePanel, BorderLayout.CENTER)
        add(contentPanel)
        // Border priority: a confirmation response wins, then a non-panel view gets an empty
        // border, then the first message gets the top border.
        border = if (chatMessage.confirmationResponse != null) {
            Style.Borders.messageBorder(separatorColor, 0)
        } else if (!isPanelView) {
            BorderFactory.createEmptyBorder()
        } else if (!first) {
            Style.Borders.messageBorder(separatorColor)
        } else {
            Style.Borders.topMessageBorder
        }
        // Requests stored on the message are replayed as already answered, followed by every
        // stored notification in order.
        chatMessage.confirmationRequest?.let { confirmationRequest ->
            addConfirmationDialog(confirmationRequest, true)
        }
        chatMessage.notifications.forEach { chatNotification ->
            addMessageNotification(chatNotification)
        }
    }

    open fun updateActions() {
    }

    /**
     * When the text is still empty, this chunk is the first one, so the step panel becomes
     * collapsible and is folded away.
     */
    override fun updateContent(content: String) {
        if (chatMessage.content.isEmpty()) {
            stepPanel.makeCollapsible(true)
            stepPanel.hideContent()
        }
        // The two offsets bound the appended text. For example, with 10 characters stored and
        // chunk "abc", the range is 10 to 13, and only annotations reported as overlapping that
        // range are forwarded.
        val previousOffset = chatMessage.content.length
        chatMessage.content += content
        val newOffset = chatMessage.content.length
        val annotations = chatMessage.annotations.overlappingAnnotations(previousOffset, newOffset)
        // The full accumulated text is reparsed on every chunk, not just the new piece.
        when (val diffContentResult = this.diffContent()) {
            is DiffContentResult.Update -> {
                updateLastComponent(diffContentResult.markdownPartial, annotations)
            }

            is DiffContentResult.Insert -> {
                insertNewComponents(diffContentResult.newPartials, diffContentResult.lastPartial, annotations)
            }

            is DiffContentResult.NoUpdate -> {
                log.trace("No update needed")
            }
        }
        revalidate()
        repaint()
    }

    /**
     * The optional lastPartial first refreshes the existing last component, whose text may have
     * grown before new partials began, and receives no annotations. Markdown partials become HTML
     * components. Code partials become CodeBlockContainers, the only components that receive
     * annotation banners.
     */
    fun insertNewComponents(
        newPartials: List<MarkdownPartial>,
        lastPartial: MarkdownPartial? = null,
        annotations: List<ChatAnnotation> = emptyList(),
    ) {
        lastPartial?.let {
            updateLastComponent(lastPartial)
        }
        newPartials.forEach { partial ->
            val node = when (partial.type) {
                MarkdownType.MARKDOWN -> {
                    HtmlContentComponent(
                        html = ChatMarkdownTransformer.toHtml(partial.content),
                        locale = locale,
                    )
                }
                MarkdownType.CODE_BLOCK ->
                    CodeBlockContainer(
                        partial,
                        project,
                        partial.index,
                        chatMessage,
                        conversationService,
                    ).also {
                        if (annotations.isNotEmpty()) {
                            it.setCodeBlockBanners(annotations)
                        }
                    }
            }
            messageContentPanel.add(node)
            // Runs after each add but acts only while exactly one component exists.
            this.removeTopMarginFromFirstCodeBlock()
        }
    }

    /**
     * Rewrites the last component in place instead of rebuilding it. An empty panel, a disposed
     * project, or a last component that is neither HTML nor a code block leaves everything
     * unchanged.
     */
    private fun updateLastComponent(
        markdownPartial: MarkdownPartial,
        annotations: List<ChatAnnotation> = emptyList(),
    ) {
        val components = messageContentPanel.components

        if (components.isNotEmpty()) {
            if (project.isDisposed) {
                return
            }
            val lastComponent = components.last()
            if (lastComponent is HtmlContentComponent) {
                lastComponent.setText(ChatMarkdownTransformer.toHtml(markdownPartial.content))
            } else if (lastComponent is CodeBlockContainer) {
                // Setting the editor text replaces the whole code block content with the partial's
                // current text.
                lastComponent.codeBlockPanel.codeBlock.editorTextField.text =
                    markdownPartial.content

                lastComponent.codeBlockPanel.codeBlock.editorTextField.revalidate()
                lastComponent.codeBlockPanel.codeBlock.editorTextField.repaint()
                if (annotations.isNotEmpty()) {
                    lastComponent.setCodeBlockBanners(annotations)
                }
            }
        }
    }

    /**
     * An empty chunk forces one final reparse with an empty offset range, settling the last
     * partial. Code-block control panels that were disabled are then enabled.
     */
    override fun noMoreUpdates() {
        updateContent("")

        for (component in messageContentPanel.components) {
            if (component is CodeBlockContainer && !component.codeBlockPanel.controlPanel.isEnabled) {
                component.codeBlockPanel.controlPanel.isEnabled = true
            }
        }

        removeMarginFromCodeBlock()
        this.update()
        // The hook runs last, so overrides see the fully rendered content.
        onNoMoreUpdates()
    }

    /** Callback that can be overwritten to when the message is done */
    protected open fun onNoMoreUpdates() {}

    /**
     * Gives a message that begins with a code block no gap above it.
     */
    private fun removeTopMarginFromFirstCodeBlock() {
        if (messageContentPanel.components.size == 1) {
            val firstComponent = messageContentPanel.components[0]
            if (firstComponent is CodeBlockContainer) {
                firstComponent.noTopBorder()
            }
        }
    }

    /**
     * Trims the last component only if it is a code block. If its border equals
     * codeBlockOuterBorderFirst, both vertical borders go; otherwise only the bottom border goes.
     */
    private fun removeMarginFromCodeBlock() {
        val components = messageContentPanel.components
        if (components.isNotEmpty()) {
            val lastComponent = components.last()
            if (lastComponent is CodeBlockContainer) {
                if (lastComponent.border == Style.Borders.codeBlockOuterBorderFirst) {
                    lastComponent.noVerticalBorders()
                } else {
                    lastComponent.noBottomBorder()
                }
            }
        }
    }

    /**
     * Groups annotations by their start/stop pair, so annotations with identical ranges share one
     * list.
     */
    private fun setOk(message: ChatMessage) {
        val annotations = mutableMapOf<AnnotationOffset, MutableList<ChatAnnotation>>()
        message.annotations.forEach {
            val offset = AnnotationOffset(it.startOffset, it.stopOffset)
            // Adds to the existing list for this range, or starts a new one-element list.
            annotations[offset] = annotations[offset]?.apply {
                add(it)
            } ?: mutableListOf(it)
        }
        val markdownPartials = Markdown.decomposeASTtoPartialOffsets(message.content)
        // Without annotations, all partials are inserted in one call.
        if (annotations.isEmpty()) {
            insertNewComponents(markdownPartials)
        } else {
            val newComponents = mutableListOf<PartialOffsetsWithAnnotations>()
            var partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            // Each partial forms its own group. An annotation group attaches when its end lies
            // within the partial's start and end, or, for the last partial, whenever its end is at
            // or after the partial's start. With partials 0–50 and 51–120, an annotation ending at
            // 30 goes to the first and one ending at 200 goes to the second.
            markdownPartials.forEach { partialOffset ->
                partialOffsetsWithAnnotations.addPartial(partialOffset)
                annotations.keys.forEach { annotationOffset ->
                    if (annotationOffset.end >= partialOffset.start &&
                        (annotationOffset.end <= partialOffset.end || partialOffset == markdownPartials.last())
                    ) {
                        partialOffsetsWithAnnotations.addAnnotations(annotations[annotationOffset])
                    }
                }
                newComponents.add(partialOffsetsWithAnnotations)
                // Resetting after every partial keeps exactly one partial per group, so banners
                // stay with their own code block.
                partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            }
            newComponents.forEach {
                insertNewComponents(it.partials, annotations = it.annotations)
            }
        }
    }

    /**
     * The error is appended as an extra child of the content panel.
     */
    fun setError(message: String) {
        messageContentPanel.add(NotificationComponent(message, NotificationType.ERROR))
    }

    /**
     * Either step can be skipped. The message then shows the generic chat error text.
     */
    fun setUnexpectedError(hideSteps: Boolean = true, hideActionPanel: Boolean = true) {
        if (hideSteps) {
            messagePanel.remove(stepPanel)
        }
        if (hideActionPanel) {
            topLinePanel.remove(combinedActionPanel)
        }

        setError(CopilotBundleEx.Chat.error)
        this.update()
    }

    /**
     * Gives up focus and moves it on before the content is cleared. The clearing runs later on the
     * EDT and also empties chatMessage.content, so later diffs start from empty text.
     */
    fun setFilter(message: String) {
        isFocusable = false
        FocusManager.getCurrentManager().focusNextComponent()
        ApplicationManager.getApplication().invokeLater {
            chatMessage.content = ""
            messageContentPanel.removeAll()
            messageContentPanel.add(NotificationComponent(message))

            messageContentPanel.revalidate()
            messageContentPanel.repaint()
        }
    }

    /**
     * The content is reset only when nothing has been rendered yet. The message argument is
     * evaluated before that reset, so text passed from chatMessage.content in the init block
     * survives.
     */
    fun setCancelled(message: String? = null) {
        if (isInitialMessage()) {
            chatMessage.content = ""
            messageContentPanel.removeAll()
            messageContentPanel.revalidate()
            messageContentPanel.repaint()
        }
        chatMessage.status = ChatMessageStatus.CANCELLED
        if (message != null) {
            insertNewComponents(Markdown.decomposeASTtoPartialOffsets(message))
        }
        removeMarginFromCodeBlock()

        messageContentPanel.add(
            NotificationComponent(
                CopilotBundle.get("copilot.chat.message.cancelled.text"),
                NotificationType.INFO,
            ).apply {
                // Checked after any message text is inserted, so the empty-message border applies
                // only when nothing at all is rendered.
                border = if (messageContentPanel.components.isEmpty()) {
                    Style.Borders.notificationBelowEmptyMessageBorder
                } else {
                    Style.Borders.notificationBelowContentBorder
                }
            },
            BorderLayout.SOUTH,
        )

        messageContentPanel.revalidate()
        messageContentPanel.repaint()
    }

    /**
     * True when the content panel has no children of any kind.
     */
    private fun isInitialMessage(): Boolean {
        val messageCount = messageContentPanel.components.size
        return messageCount == 0
    }

    /**
     * Removes whatever component occupies the SOUTH slot of contentPanel; does nothing when the
     * slot is empty.
     */
    private fun clearSouth() {
        val existingSouth = (contentPanel.layout as BorderLayout).getLayoutComponent(BorderLayout.SOUTH)
        if (existingSouth != null) {
            contentPanel.remove(existingSouth)
        }
    }

    /**
     * Drops the steps and actions, then appends an auth panel that holds the resendQuestion
     * callback. Returns the value of update() on the content panel.
     */
    fun setAuthorizationRequired(agent: RemoteAgent, authUri: String, resendQuestion: () -> Unit): JComponent {
        messagePanel.remove(stepPanel)
        topLinePanel.remove(combinedActionPanel)
        messageContentPanel.add(RemoteAgentAuthPanel(agent, authUri, resendQuestion))
        return messageContentPanel.update()
    }

    /**
     * Re-adds the header to the NORTH slot later on the EDT, then relayouts and repaints it.
     */
    fun forceRefreshTopPanel() {
        ApplicationManager.getApplication().invokeLater {
            contentPanel.add(topLinePanel, BorderLayout.NORTH)
            topLinePanel.revalidate()
            topLinePanel.repaint()
        }
    }

    /**
     * An empty list adds nothing. Otherwise a collapsible panel titled with the count goes into
     * the SOUTH slot of messagePanel.
     */
    fun setReferences(references: List<ChatReference>) {
        if (references.isNotEmpty()) {
            CollapsiblePanel(referencesLabel(references.size)).apply {
                border = Style.Borders.referencesCollapsiblePanelBorder
                addContent(ChatReferencesListPanel(project, references))
                messagePanel.add(this, BorderLayout.SOUTH)
            }
        }
    }

    /**
     * Only a count of exactly 1 uses the singular text.
     */
    private fun referencesLabel(numReferences: Int) = when (numReferences) {
        1 -> CopilotBundle.get("copilot.chat.message.references.singular.text", numReferences)
        else -> CopilotBundle.get("copilot.chat.message.references.plural.text", numReferences)
    }

    /**
     * For example, 5 partials against 3 components gives diff 2: the new partials are indices 3
     * and 4, and index 2 is returned as lastPartial for refreshing. With 0 components there is no
     * earlier partial, so nodes.size > diff fails and none is passed. When partials do not
     * outnumber components, the last partial rewrites the last component, unless parsing produced
     * nothing at all.
     */
    private fun diffContent(): DiffContentResult {
        val nodes = Markdown.decomposeASTtoPartialOffsets(chatMessage.content)
        val components = this.messageContentPanel.components
        return if (nodes.size > components.size) {
            val diff = nodes.size - components.size
            val newPartials = nodes.subList(nodes.size - diff, nodes.size)
            if (nodes.size > diff) {
                DiffContentResult.Insert(newPartials, nodes.getOrNull(nodes.size - (diff + 1)))
            } else {
                DiffContentResult.Insert(newPartials)
            }
        } else {
            if (nodes.isEmpty()) {
                DiffContentResult.NoUpdate
            } else {
                DiffContentResult.Update(nodes.last())
            }
        }
    }
}
