/*
 * Renders one chat message as a Swing panel with three regions: a header with the user's icon,
 * bold name and a replaceable action area; a body of stacked HTML and code-block components; and a
 * south slot for a notice, a card or a references list. The body is built from the Markdown
 * partials of the message content. As streamed text arrives through updateContent, the whole
 * content is decomposed again and the partial count is compared with the body's component count.
 * That comparison decides whether to rewrite the last component or append new ones. noMoreUpdates
 * ends a stream by enabling code-block controls and trimming the last block's borders.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial
import com.github.cyvotia.chat.formatting.Markdown.MarkdownType
import com.github.cyvotia.chat.message.codeblock.CodeBlockPanel
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ChatReferencesListPanel
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.opaque
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.JBColor
import java.awt.BorderLayout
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
 * The first flag only picks the top border style. When conversationService or its session chain is
 * null, the project falls back to ProjectUtils.getBestProject().
 */
open class MessageComponent(
    val chatMessage: ChatMessage,
    val conversationService: ConversationService?,
    first: Boolean = false,
    protected val log: Logger = GitHubLogger(MessageComponent::class.java),
) : JPanel(), UpdatableComponent {

    /**
     * Starts as an empty placeholder. replaceActionPanels removes whatever this field references
     * from the header, so the field must always point at the panel currently in the header's EAST
     * slot.
     */
    protected var combinedActionPanel: JComponent = JPanel().opaque(false)

    private val contentPanel: JComponent = JPanel(BorderLayout()).opaque(false)

    private val project = conversationService?.sessionController?.chatSessionManager?.project ?: ProjectUtils.getBestProject()

    /**
     * A message without a user is shown with the icon and name of a freshly built GitHubUser.
     */
    private val userPanel = JPanel().apply {
        isOpaque = false

        layout = BoxLayout(this, BoxLayout.X_AXIS)
        add((chatMessage.user ?: GitHubUser()).icon)
        add(
            JLabel((chatMessage.user ?: GitHubUser()).name).apply {
                border = Style.Borders.UserNameBorder
                // Derives the bold font from the label's current font, keeping its name and size.
                font = Font(font.name, Font.BOLD, font.size)
            },
        )
    }

    private val topLinePanel = JPanel(BorderLayout()).apply {
        add(userPanel, BorderLayout.WEST)
        border = Style.Borders.MessageHeaderBorder
        isOpaque = false
    }

    /**
     * Starts from the message steps. The first updateContent call clears it, so a streamed reply
     * is rebuilt entirely from the accumulated content.
     */
    private var messageContentComponent = MessageContentPanel(chatMessage.steps.values.toList())

    init {
        layout = BorderLayout()
        val messagePanel = JPanel()
        messagePanel.layout = OverlayLayout(messagePanel)
        messagePanel.isOpaque = false
        messagePanel.add(messageContentComponent)
        // No last partial is passed, so every partial of the current content is appended after
        // whatever the content panel already holds.
        insertNewComponents(Markdown.decomposeASTtoPartialOffsets(chatMessage.content))
        contentPanel.add(topLinePanel, BorderLayout.NORTH)
        contentPanel.add(messagePanel, BorderLayout.CENTER)
        add(contentPanel)

        border = if (!first) {
            Style.Borders.messageBorder()
        } else {
            Style.Borders.TopMessageBorder
        }
    }

    fun replaceActionPanels(actionPanel: JPanel = JPanel(), developerActionPanel: JPanel = JPanel()) {
        actionPanel.opaque(false)
        developerActionPanel.opaque(false)

        val actionPanelWrapper = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply { isOpaque = false }

        // Add debug tools panel if chat debug tools are enabled
        if (Configuration.isChatDebugToolsEnabled()) {
            // The developer panel is shown only when debug tools are on and it has children. Its
            // right-edge line in a brightened background color plus a 5px gap separate it from the
            // regular actions.
            val components = developerActionPanel.components
            if (components.isNotEmpty()) {
                developerActionPanel.border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5),
                )
                actionPanelWrapper.add(developerActionPanel)
            }
        }

        // add further actions
        actionPanelWrapper.add(actionPanel)

        // Remove before re-adding so only the new wrapper occupies the header's EAST region.
        topLinePanel.remove(combinedActionPanel)
        combinedActionPanel = actionPanelWrapper

        topLinePanel.add(combinedActionPanel, BorderLayout.EAST)
    }

    /**
     * Drops focus from this message before clearing it. The clearing itself runs later on the UI
     * thread, where content is emptied so later diffs start from nothing, and any notice is
     * replaced by the filter message.
     */
    fun setFilter(message: String) {
        this.isFocusable = false
        FocusManager.getCurrentManager().focusNextComponent()
        ApplicationManager.getApplication().invokeLater {
            chatMessage.content = ""

            messageContentComponent.removeAll()
            messageContentComponent.repaint()
            messageContentComponent.revalidate()

            // Remove previous content (errors or cancellation messages)
            clearSouth()

            // Add filtered notification
            contentPanel.add(NotificationComponent(message), BorderLayout.SOUTH)

            // Revalidate the content panel
            contentPanel.revalidate()
            contentPanel.repaint()
        }
    }

    fun forceRefreshTopPanel() {
        // Re-adds the header to the NORTH region on the UI thread.
        ApplicationManager.getApplication().invokeLater {
            contentPanel.add(topLinePanel, BorderLayout.NORTH)
            topLinePanel.revalidate()
            topLinePanel.repaint()
        }
    }

    /**
     * Example: content "Hi" gives one partial; with one component, diffContent returns Update and
     * the HTML is rewritten. Appending "```kotlin\nx" gives two partials against one component, so
     * the first partial rewrites the HTML and a code block is appended.
     */
    override fun updateContent(content: String) {
        // Append new content to the existing chat message content
        chatMessage.content += content

        // Runs once per component. Clearing makes the component count zero, so the next diff
        // inserts every partial of the accumulated content.
        if (!hasUpdated) {
            // Remove all components from the message content panel
            // Existing components will be reloaded from the new response
            messageContentComponent.removeAll()
            hasUpdated = true
        }

        when (val diffContentResult = diffContent()) {
            is DiffContentResult.Update -> updateLastComponent(diffContentResult.markdownPartial)
            is DiffContentResult.Insert -> {
                insertNewComponents(diffContentResult.newPartials, diffContentResult.lastPartial)
            }

            is DiffContentResult.NoUpdate -> {
                // no-op
            }
        }
    }

    /**
     * A given lastPartial is applied to the current last component before appending, which
     * finalizes the text of a partial that was still growing when the next one began.
     */
    private fun insertNewComponents(newPartials: List<MarkdownPartial>, lastPartial: MarkdownPartial? = null) {
        if (lastPartial != null) {
            // indexFromEnd is 0 because the current last component is updated before the new ones
            // are added.
            updateLastComponent(lastPartial, indexFromEnd = 0)
        }

        newPartials.forEach {
            // Plain Markdown becomes rendered HTML. Code blocks receive the partial's index and
            // the message so they can act on their own block.
            val panel = when (it.type) {
                MarkdownType.MARKDOWN -> {
                    HtmlContentComponent(Markdown.toHtml(it.content))
                }

                MarkdownType.CODE_BLOCK -> {
                    CodeBlockPanel(it, project, it.index, chatMessage, conversationService)
                }
            }

            messageContentComponent.add(panel)
            // Only acts while the body holds exactly one component, so just a leading code block
            // loses its top border.
            removeTopMarginFromFirstCodeBlock()
        }
    }

    /**
     * Needs at least 1 + indexFromEnd components. A component that is neither HTML nor a code
     * block is left unchanged.
     */
    private fun updateLastComponent(markdownPartial: MarkdownPartial, indexFromEnd: Int = 0) {
        val lastComponent = messageContentComponent.components[messageContentComponent.components.size - (1 + indexFromEnd)]

        if (lastComponent is HtmlContentComponent) {
            lastComponent.setText(Markdown.toHtml(markdownPartial.content))
        } else if (lastComponent is CodeBlockPanel) {
            val codeBlockPanel = lastComponent
            val codeBlock = codeBlockPanel.codeBlock
            codeBlock.editorTextField.text = markdownPartial.content
            codeBlock.editorTextField.revalidate()
            codeBlock.editorTextField.repaint()
        }
    }

    /**
     * Set by the first updateContent call so the initial clearing happens only once.
     */
    private var hasUpdated = false

    override fun noMoreUpdates() {
        // Code-block controls stay disabled while streaming and are enabled once the reply is
        // complete.
        messageContentComponent.components.forEach { component ->
            if (component is CodeBlockPanel && !component.controlPanel.isEnabled) {
                component.controlPanel.isEnabled = true
            }
        }

        removeMarginFromCodeBlock()
    }

    // when the only component so far is a code block, it gets no top border
    private fun removeTopMarginFromFirstCodeBlock() {
        if (messageContentComponent.components.size == 1) {
            val firstComponent = messageContentComponent.components[0]
            if (firstComponent is CodeBlockPanel) {
                firstComponent.noTopBorder()
            }
        }
    }

    /**
     * Only a trailing code block is adjusted: one with the first-block outer border loses both
     * vertical borders, any other loses only its bottom border.
     */
    private fun removeMarginFromCodeBlock() {
        val components = messageContentComponent.components
        if (components.isNotEmpty()) {
            val lastComponent = components.last()
            if (lastComponent is CodeBlockPanel) {
                if (lastComponent.codeBlock.border == Style.Borders.CodeBlockOuterBorderFirst) {
                    lastComponent.noVerticalBorders()
                } else {
                    lastComponent.noBottomBorder()
                }
            }
        }
    }

    fun setError(message: String) {
        val components = messageContentComponent.components
        // The body is cleared only while it still shows the waiting placeholder text, so a partial
        // answer stays visible above the error.
        if (components.isNotEmpty() && chatMessage.content == CopilotBundle.get("copilot.chat.message.waiting.text")) {
            messageContentComponent.removeAll()
        }

        clearSouth()
        contentPanel.add(NotificationComponent(message, NotificationType.ERROR), BorderLayout.SOUTH)
    }

    fun setCancelled() {
        val components = messageContentComponent.components
        if (components.isNotEmpty() && chatMessage.content == CopilotBundle.get("copilot.chat.message.waiting.text")) {
            messageContentComponent.removeAll()
        }

        clearSouth()
        contentPanel.add(
            NotificationComponent(CopilotBundle.get("copilot.chat.message.cancelled.text"), NotificationType.INFO),
            BorderLayout.SOUTH,
        )
    }

    /** Shows [card] below the answer in place of any notice, e.g. a remote agent's authorization request. */
    fun setCard(card: JComponent) {
        // No emptiness check is needed here; removeAll on an empty panel does nothing. This method
        // also revalidates and repaints itself, unlike setError and setCancelled.
        if (chatMessage.content == CopilotBundle.get("copilot.chat.message.waiting.text")) {
            messageContentComponent.removeAll()
        }
        clearSouth()
        contentPanel.add(card, BorderLayout.SOUTH)
        revalidate()
        repaint()
    }

    private fun clearSouth() {
        // Asks the BorderLayout which component holds SOUTH and removes only that one, leaving the
        // header and body in place.
        val layout = contentPanel.layout as BorderLayout
        layout.getLayoutComponent(BorderLayout.SOUTH)?.let { contentPanel.remove(it) }
    }

    /**
     * Nothing is added when no FILE references exist, even if other types are present. When shown,
     * the list receives references of every type.
     */
    fun setReferences(chatReferences: Map<ReferenceType, List<ChatReference>>) {
        if (chatReferences.isEmpty()) {
            return
        }

        val numberOfReferences = countFiles(chatReferences)

        if (numberOfReferences == 0) {
            return
        }

        val collapsiblePanel = CollapsiblePanel(referencesLabel(numberOfReferences))
        collapsiblePanel.border = Style.Borders.DefaultHorizontalBorder

        val referencesProject = conversationService?.sessionController?.chatSessionManager?.project ?: ProjectUtils.getBestProject()
        val references = ChatReferencesListPanel(chatReferences, referencesProject)

        collapsiblePanel.addContent(references)
        contentPanel.add(collapsiblePanel, BorderLayout.SOUTH)
    }

    private fun referencesLabel(numberOfReferences: Int): String {
        // Exactly one file takes the singular text; zero never reaches here.
        return if (numberOfReferences == 1) {
            CopilotBundle.get("copilot.chat.message.references.singular.text", numberOfReferences)
        } else {
            CopilotBundle.get("copilot.chat.message.references.plural.text", numberOfReferences)
        }
    }

    private fun countFiles(chatReferences: Map<ReferenceType, List<ChatReference>>): Int {
        if (chatReferences.isEmpty()) {
            return 0
        }

        // Example: {FILE: [a, b], other: [c]} counts 2, since only the FILE entry's list is
        // flattened.
        return chatReferences
            .filter { ReferenceType.FILE == it.key }
            .asSequence()
            .map { it.value }
            .flatten()
            .count()
    }

    /**
     * Example: three partials and one component give two new partials (indices 1 and 2), with
     * partial 0 as the last partial to rewrite. With zero components, all partials are new and
     * there is no last partial. When there are no more partials than components, only the last
     * partial is assumed to have changed.
     */
    private fun diffContent(): DiffContentResult {
        val partials = Markdown.decomposeASTtoPartialOffsets(chatMessage.content)
        return if (partials.size > messageContentComponent.components.size) {
            // insert the new components
            val numberOfNewComponents = partials.size - messageContentComponent.components.size

            val newPartials = partials.subList(partials.size - numberOfNewComponents, partials.size)
            if (partials.size > numberOfNewComponents) {
                DiffContentResult.Insert(newPartials, partials.getOrNull(partials.size - (numberOfNewComponents + 1)))
            } else {
                DiffContentResult.Insert(newPartials)
            }
        } else {
            if (partials.isEmpty()) {
                DiffContentResult.NoUpdate
            } else {
                // update the last component
                DiffContentResult.Update(partials.last())
            }
        }
    }
}
