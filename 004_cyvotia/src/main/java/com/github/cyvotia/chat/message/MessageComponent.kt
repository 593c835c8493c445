package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial
import com.github.cyvotia.chat.formatting.Markdown.MarkdownType
import com.github.cyvotia.chat.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ChatReferencesListPanel
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style.Borders.codeBlockOuterBorderFirst
import com.github.cyvotia.style.Style.Borders.defaultHorizontalBorder
import com.github.cyvotia.style.Style.Borders.messageBorder
import com.github.cyvotia.style.Style.Borders.messageHeaderBorder
import com.github.cyvotia.style.Style.Borders.notificationBelowContentBorder
import com.github.cyvotia.style.Style.Borders.notificationBelowEmptyMessageBorder
import com.github.cyvotia.style.Style.Borders.topMessageBorder
import com.github.cyvotia.style.Style.Borders.userNameBorder
import com.github.cyvotia.ui.component.opaque
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.OverlayLayout

/**
 * The [MessageComponent] is responsible for rendering a single message in the chat window.
 * [MarkdownPartial]-content is displayed according to its type:
 * - [MarkdownType.MARKDOWN]: Markdown content is rendered as HTML in a [HtmlContentComponent]
 * - [MarkdownType.CODE_BLOCK]: A code block is displayed in a [CodeBlockContainer].
 *
 * The [MessageComponent] implements the [UpdatableComponent] interface to also allow streaming of response messages.
 *
 * @property chatMessage The chat message which holds the content.
 */
open class MessageComponent(
    val chatMessage: ChatMessage,
    val conversationService: ConversationService,
    val project: Project = conversationService.sessionController.chatSessionManager.project,
    first: Boolean = false,
    protected val log: Logger = GitHubLogger(MessageComponent::class.java),
) : JPanel(), UpdatableComponent {
    private var hasUpdated = false

    protected var combinedActionPanel: JComponent = JPanel().opaque(false)
    private val contentPanel: JComponent = JPanel(BorderLayout()).opaque(false)

    private val userPanel: JPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        add(chatMessage.user.icon)
        add(JLabel(chatMessage.user.name).apply {
            border = userNameBorder
            font = Font(font.name, Font.BOLD, font.size)
        })
    }

    private val topLinePanel: JPanel = JPanel(BorderLayout()).apply {
        add(userPanel, BorderLayout.WEST)
        border = messageHeaderBorder
        isOpaque = false
    }

    private var messageContentComponent = MessageContentPanel()

    /**
     * Initializes the [MessageComponent] with the given [ChatMessage].
     *
     * The header shows the user icon and name; the message content is rendered according to the message status.
     */
    init {
        layout = BorderLayout()

        val messageContentWrapper = JPanel().apply {
            layout = OverlayLayout(this)
            isOpaque = false
            add(messageContentComponent)
        }

        // Other statuses render no content here; streamed content arrives later through
        // updateContent.
        when (chatMessage.status) {
            ChatMessageStatus.OK -> setOk(chatMessage)
            ChatMessageStatus.ERROR -> setError(chatMessage.content)
            ChatMessageStatus.FILTERED -> setFilter(chatMessage.content)
            ChatMessageStatus.CANCELLED -> setCancelled(chatMessage.content)
            else -> {}
        }

        contentPanel.apply {
            add(topLinePanel, BorderLayout.NORTH)
            add(messageContentWrapper, BorderLayout.CENTER)
        }

        add(contentPanel)

        // The first message in the list gets a different top border from the following ones.
        border = if (!first) messageBorder else topMessageBorder
    }

    /**
     * Combines the developer action panel (only if chat debug tools are enabled and it has components) with the
     * action panel and shows them at the east side of the message header.
     *
     * @param actionPanel The panel containing the message actions.
     * @param developerActionPanel The panel containing the developer actions.
     */
    fun replaceActionPanels(actionPanel: JPanel = JPanel(), developerActionPanel: JPanel = JPanel()) {
        actionPanel.opaque(false)
        developerActionPanel.opaque(false)
        val panel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
            isOpaque = false
            // The developer panel is shown only when debug tools are enabled and it has something
            // in it; its right border draws a separator before the regular actions.
            if (Configuration.isChatDebugToolsEnabled() && developerActionPanel.components.isNotEmpty()) {
                developerActionPanel.border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5)
                )
                add(developerActionPanel)
            }
            add(actionPanel)
        }
        topLinePanel.remove(combinedActionPanel)
        combinedActionPanel = panel
        topLinePanel.add(combinedActionPanel, BorderLayout.EAST)
    }

    fun forceRefreshTopPanel() =
        ApplicationManager.getApplication().invokeLater {
            // Re-adding the header to NORTH puts it back in the layout; this runs later on the UI
            // thread.
            contentPanel.add(topLinePanel, BorderLayout.NORTH)
            topLinePanel.revalidate()
            topLinePanel.repaint()
        }

    /**
     * Updates the content of the message component.
     *
     * The content is decomposed into partial markdown offsets and either a new component is added or the last component is updated.
     *
     * @param content The content to append to the existing content.
     */
    override fun updateContent(content: String) {
        // Taken before appending, so that together with newOffset it marks exactly the range of
        // the newly streamed text; only annotations overlapping that range go to the components.
        val previousOffset = chatMessage.content.length
        // append the new content to the existing content because at this point the content is not yet updated
        this.chatMessage.content = chatMessage.content + content
        val newOffset = chatMessage.content.length

        // input text is displayed, so we need to remove it once the update arrives
        if (!hasUpdated) {
            this.messageContentComponent.removeAll()
            hasUpdated = true
        }

        val annotations = chatMessage.annotations.overlappingAnnotations(previousOffset, newOffset)

        // Rebuilds the partials from the whole accumulated content and compares their count with
        // the components already shown, so only the trailing components ever change during
        // streaming.
        when (val diffContentResult = diffContent()) {
            is DiffContentResult.Update -> updateLastComponent(diffContentResult.markdownPartial, annotations)
            is DiffContentResult.Insert -> insertNewComponents(
                diffContentResult.newPartials,
                diffContentResult.lastPartial,
                annotations
            )

            DiffContentResult.NoUpdate -> log.trace("No update needed")
        }

        revalidate()
        repaint()
    }

    fun insertNewComponents(
        newPartials: List<MarkdownPartial>,
        lastPartial: MarkdownPartial? = null,
        annotations: List<ChatAnnotation> = emptyList()
    ) {
        // The previous last component is refreshed before new ones are appended, because once they
        // are added it is no longer the last component.
        lastPartial?.also { updateLastComponent(it) }

        for (newPartial in newPartials) {
            val newComponent = when (newPartial.type) {
                MarkdownType.MARKDOWN -> HtmlContentComponent(ChatMarkdownTransformer.toHtml(newPartial.content))
                MarkdownType.CODE_BLOCK -> CodeBlockContainer(
                    newPartial,
                    project,
                    newPartial.index,
                    chatMessage,
                    conversationService
                ).also {
                    // Annotations only become banners on code blocks; markdown partials ignore
                    // them.
                    if (annotations.isNotEmpty()) {
                        it.setCodeBlockBanners(annotations)
                    }
                }
            }
            messageContentComponent.add(newComponent)
            // Runs after every addition but only acts while a single component exists, so only a
            // code block that opens the message loses its top margin.
            removeTopMarginFromFirstCodeBlock()
        }
    }

    private fun updateLastComponent(markdownPartial: MarkdownPartial, annotations: List<ChatAnnotation> = emptyList()) =
        messageContentComponent.components.takeIf {
            // Nothing is updated when no component exists yet or the project is already disposed,
            // because a code block's editor field belongs to the project.
            it.isNotEmpty() && !project.isDisposed // project might be already disposed
        }?.last()?.apply {
            when (this) {
                is HtmlContentComponent -> text = ChatMarkdownTransformer.toHtml(markdownPartial.content)
                is CodeBlockContainer -> {
                    codeBlockPanel.codeBlock.editorTextField.text = markdownPartial.content
                    codeBlockPanel.codeBlock.editorTextField.revalidate()
                    codeBlockPanel.codeBlock.editorTextField.repaint()
                    if (annotations.isNotEmpty()) {
                        setCodeBlockBanners(annotations)
                    }
                }
            }
        }

    override fun noMoreUpdates() {
        // clear tokens from the markdown partial
        updateContent("")

        // enable buttons in the code block panel
        messageContentComponent.components.forEach {
            // Code block controls left disabled while streaming are turned on only once the
            // message is complete.
            if (it is CodeBlockContainer && !it.codeBlockPanel.controlPanel.isEnabled) {
                it.codeBlockPanel.controlPanel.isEnabled = true
            }
        }

        removeMarginFromCodeBlock()
        revalidate()
        repaint()
    }

    /**
     * Removes the top margin from the first code block in the chat message if it is the only component so far.
     */
    private fun removeTopMarginFromFirstCodeBlock() {
        if (messageContentComponent.components.size == 1) {
            val firstCodeBlock = messageContentComponent.components[0]
            if (firstCodeBlock is CodeBlockContainer) {
                firstCodeBlock.noTopBorder()
            }
        }
    }

    /**
     * Removes the bottom margin from the last code block in the chat message, or both vertical margins if it still
     * has the border of a first code block.
     */
    private fun removeMarginFromCodeBlock() = messageContentComponent.components.takeIf { it.isNotEmpty() }?.last()
        ?.also {
            if (it is CodeBlockContainer) {
                // A last code block that still has the first-block border is also the first
                // component, so both its top and bottom margins are removed.
                if (it.codeBlockPanel.codeBlock.border == codeBlockOuterBorderFirst) {
                    it.noVerticalBorders()
                } else {
                    it.noBottomBorder()
                }
            }
        }

    private fun setOk(message: ChatMessage) {
        // Annotations sharing the same start and stop offsets are grouped under one key.
        val annotations = mutableMapOf<AnnotationOffset, MutableList<ChatAnnotation>>().apply {
            message.annotations.forEach {
                val offset = AnnotationOffset(it.startOffset, it.stopOffset)
                val annotations = this.getOrDefault(offset, mutableListOf())
                annotations.add(it)
                put(offset, annotations)
            }
        }.toMap()
        val partialOffsets = Markdown.decomposeASTtoPartialOffsets(message.content)
        if (annotations.isEmpty()) {
            insertNewComponents(partialOffsets)
        } else {
            val result = mutableListOf<PartialOffsetsWithAnnotations>()
            var current = PartialOffsetsWithAnnotations()
            partialOffsets.forEach { p ->
                current.addPartial(p)
                annotations.keys.forEach { a ->
                    if (a.end >= p.start && (a.end <= p.end || p == partialOffsets.last())) {
                        current.addAnnotations(annotations[a])
                    }
                }
                result.add(current)
                current = PartialOffsetsWithAnnotations()
            }
            // Each partial is inserted in its own call so that it only receives the annotations
            // assigned to it.
            result.forEach { r ->
                insertNewComponents(r.partials, annotations = r.annotations)
            }
        }
    }

    /**
     * Clears the waiting content if present and shows an error notification below the content panel.
     *
     * @param message The error message / response to display.
     */
    fun setError(message: String) {
        // The waiting placeholder is dropped so that the error does not appear beneath it; any
        // real content is kept.
        if (messageContentComponent.components.isNotEmpty() && chatMessage.content == CopilotBundle.get("copilot.chat.message.waiting.text")) {
            messageContentComponent.removeAll()
        }
        clearSouth()
        contentPanel.add(NotificationComponent(message, NotificationType.ERROR), BorderLayout.SOUTH)
    }

    /**
     * Clears existing content, makes the message component non-focusable and moves the focus to the next component.
     * Shows a notification below the content panel with the given message.
     *
     * @param message Message which should be shown as response in the message panel.
     */
    fun setFilter(message: String) {
        this.isFocusable = false
        // Focus moves away immediately, while the content is cleared later on the UI thread.
        FocusManager.getCurrentManager().focusNextComponent()
        ApplicationManager.getApplication().invokeLater {
            chatMessage.content = ""
            messageContentComponent.removeAll()
            messageContentComponent.repaint()
            messageContentComponent.revalidate()

            clearSouth()
            contentPanel.add(NotificationComponent(message), BorderLayout.SOUTH)
            contentPanel.revalidate()
            contentPanel.repaint()
        }
    }

    fun setCancelled(message: String? = null) {
        // Only the lone waiting placeholder is cleared; partial content that was already streamed
        // stays visible above the notice.
        if (isInitialMessage()) {
            chatMessage.content = ""
            messageContentComponent.removeAll()
            messageContentComponent.revalidate()
            messageContentComponent.repaint()
        }
        message?.let {
            // The waiting text is never rendered as the cancelled message's content.
            if (message != CopilotBundle.get("copilot.chat.message.waiting.text")) {
                insertNewComponents(Markdown.decomposeASTtoPartialOffsets(message))
            }
        }
        removeMarginFromCodeBlock()
        clearSouth()
        contentPanel.add(NotificationComponent(CopilotBundle.get("copilot.chat.message.cancelled.text"),
            NotificationType.INFO).apply {
            // The border is chosen after any content was inserted, so an empty message gets the
            // empty-message spacing.
            border = if (messageContentComponent.components.isEmpty()) {
                notificationBelowEmptyMessageBorder
            } else {
                notificationBelowContentBorder
            }
        }, BorderLayout.SOUTH)
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    private fun isInitialMessage(): Boolean =
        messageContentComponent.components.let {
        (it.size == 1) && ((it.first() is HtmlContentComponent) && (it.first() as HtmlContentComponent)
            .text.contains(CopilotBundle.get("copilot.chat.message.waiting.text")))
    }

    private fun clearSouth() {
        // A BorderLayout keeps one component per position, and adding a new one does not remove
        // the old child from the container, so the existing SOUTH component is removed first.
        val borderLayout = contentPanel.layout as BorderLayout
        borderLayout.getLayoutComponent(BorderLayout.SOUTH)?.let(contentPanel::remove)
    }

    fun setReferences(chatReferences: Map<ReferenceType, List<ChatReference>>) {
        if (chatReferences.isEmpty()) {
            return
        }

        // Only FILE references are counted; a map holding other types only gives 0 and no panel is
        // shown.
        val numberOfReferences = countFiles(chatReferences)

        if (numberOfReferences == 0) {
            return
        }

        val referencesPanel = CollapsiblePanel(referencesLabel(numberOfReferences)).apply {
            border = defaultHorizontalBorder
        }

        val project = conversationService?.sessionController?.chatSessionManager?.project ?: ProjectUtils.getBestProject()
        val referencesListPanel = ChatReferencesListPanel(chatReferences, project)

        referencesPanel.addContent(referencesListPanel)

        contentPanel.add(referencesPanel, BorderLayout.SOUTH)
    }

    private fun referencesLabel(numberOfReferences: Int) =
        if (numberOfReferences == 1) {
            CopilotBundle.get("copilot.chat.message.references.singular.text", numberOfReferences)
        } else {
            CopilotBundle.get("copilot.chat.message.references.plural.text", numberOfReferences)
        }

    private fun countFiles(chatReferences: Map<ReferenceType, List<ChatReference>>): Int {
        if (chatReferences.isEmpty()) {
            return 0
        }

        // Example: FILE with 2 entries and another type with 3 entries gives a count of 2.
        val fileReferences = linkedMapOf<ReferenceType, List<ChatReference>>()
        for ((k, v) in chatReferences) {
            if (k == ReferenceType.FILE) {
                fileReferences[k] = v
            }
        }

        val allReferences = ArrayList<ChatReference>()
        fileReferences.values.forEach(allReferences::addAll)

        return allReferences.size
    }

    private fun diffContent(): DiffContentResult {
        // existing base message but new partial components
        val partials = Markdown.decomposeASTtoPartialOffsets(chatMessage.content)

        // Example: 3 partials but 2 components gives 1 new partial (index 2), and partials[1] is
        // passed along to refresh the previously last component, whose text may have grown before
        // the split. With no components yet, every partial is new and there is nothing to refresh.
        return if (partials.size > messageContentComponent.components.size) {
            // new partial components are inserted
            val numberOfNewComponents = partials.size - messageContentComponent.components.size
            val newPartials = partials.subList(partials.size - numberOfNewComponents, partials.size)
            if (partials.size > numberOfNewComponents) {
                DiffContentResult.Insert(newPartials, partials.getOrNull(partials.size - numberOfNewComponents - 1))
            } else {
                DiffContentResult.Insert(newPartials)
            }
        } else {
            // Same count means the text was appended to the last partial only, so only the last
            // component is refreshed.
            if (partials.isEmpty()) DiffContentResult.NoUpdate else DiffContentResult.Update(partials.last())
        }
    }
}
