/*
 * Renders one chat message as a Swing panel, with a header row (sender icon, bold name and an
 * action area) above a body of Markdown-derived components. The body's child 0 is reserved:
 * removeAllButFirst keeps it and diffContent leaves it out of its count. Every later child is an
 * HTML component or a code-block container, one per Markdown partial. While a reply streams,
 * updateContent appends each chunk, decomposes the whole text again, and lets diffContent choose
 * between rewriting the last child and appending new ones. noMoreUpdates runs a final pass, and
 * error, filter, cancellation and reference panels go into contentPanel's SOUTH slot.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial
import com.github.cyvotia.chat.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ChatReferencesListPanel
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.opaque
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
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

open class MessageComponent(
    val chatMessage: ChatMessage,
    val conversationService: ConversationService,
    val project: Project,
    first: Boolean = false,
    val userPanelDisplay: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators,
    protected val log: Logger = GitHubLogger(MessageComponent::class.java)
) : JPanel(), UpdatableComponent {
    /**
     * Kept as a field so replaceActionPanels can remove the previous action panel from
     * topLinePanel before it adds a new one. The initial panel is never added anywhere, so the
     * first removal finds nothing to remove.
     */
    protected var combinedActionPanel: JComponent = JPanel().opaque(false)
    /**
     * The header goes in NORTH, the message body in CENTER, and at most one notification or
     * references panel in SOUTH.
     */
    private val contentPanel: JComponent = JPanel(BorderLayout()).opaque(false)
    private val userPanel: JPanel
    private val topLinePanel: JPanel
    /**
     * Built from a mutable copy of the message's steps. Its stepPanel is collapsed when the first
     * streamed chunk arrives.
     */
    var messageContentComponent: MessageContentPanel

    init {
        userPanel = JPanel().apply {
            isOpaque = false

            layout = BoxLayout(this, BoxLayout.X_AXIS)
            val user = chatMessage.user
            if (user != null) {
                add(user.icon)
                add(JLabel(user.name).apply {
                    border = Style.Borders.userNameBorder
                    // set user name to bold
                    font = Font(font.name, Font.BOLD, font.size)
                })
            }
        }

        topLinePanel = JPanel(BorderLayout()).apply {
            add(userPanel, BorderLayout.WEST)
            border = Style.Borders.messageHeaderBorder
            isOpaque = false
        }

        // Child 0 of this panel is the reserved element that the rest of the class counts around,
        // so content children start at index 1.
        messageContentComponent = MessageContentPanel(chatMessage.steps.values.toMutableList())
        layout = BorderLayout()
        val messagePanel = JPanel()
        messagePanel.apply {
            layout = OverlayLayout(messagePanel)
            isOpaque = false
            add(messageContentComponent)
        }

        // A message restored with a final status is rendered here at once. Any other status leaves
        // the body empty, and content then arrives through updateContent. setFilter defers most of
        // its work with invokeLater, so it finishes after the constructor.
        when (chatMessage.status) {
            ChatMessageStatus.OK -> setOk(chatMessage)
            ChatMessageStatus.ERROR -> setError(chatMessage.content)
            ChatMessageStatus.FILTERED -> setFilter(chatMessage.content)
            ChatMessageStatus.CANCELLED -> setCancelled(chatMessage.content)
            else -> {}
        }

        // When userPanelDisplay is false the header row is never attached, and
        // forceRefreshTopPanel does nothing either.
        if (userPanelDisplay) {
            contentPanel.add(topLinePanel, BorderLayout.NORTH)
        }
        contentPanel.add(messagePanel, BorderLayout.CENTER)
        add(contentPanel)

        // Only the first message in the list gets the top border; every later one gets a border
        // drawn in separatorColor.
        border = if (!first) Style.Borders.messageBorder(separatorColor) else Style.Borders.topMessageBorder
    }

    /**
     * components returns an array built before the loop, so removing children does not shift the
     * indices still to be visited. Only index 0 survives.
     */
    private fun removeAllButFirst(panel: MessageContentPanel) {
        panel.components.forEachIndexed { index, component ->
            if (index != 0) {
                panel.remove(component)
            }
        }
    }

    /**
     * Both default arguments are new empty panels, so a call with no arguments clears the action
     * area. The developer panel is shown only when chat debug tools are enabled and the panel has
     * children. It then gets a one-pixel line and 5px of padding on its right, which sets it apart
     * from the normal actions.
     */
    fun replaceActionPanels(
        actionPanel: JPanel = JPanel(),
        developerActionPanel: JPanel = JPanel()
    ) {
        actionPanel.opaque(false)
        developerActionPanel.opaque(false)

        topLinePanel.remove(combinedActionPanel)
        // Update the combined action panel
        combinedActionPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
            isOpaque = false

            if (Configuration.isChatDebugToolsEnabled()) {
                if (developerActionPanel.components.isNotEmpty()) {

                    developerActionPanel.border = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                        BorderFactory.createEmptyBorder(0, 0, 0, 5)
                    )
                    add(developerActionPanel)
                }
            }

            add(actionPanel)
        }

        // EAST of topLinePanel, opposite the user panel on the WEST.
        topLinePanel.add(combinedActionPanel, BorderLayout.EAST)
    }

    /**
     * Re-adds the header to NORTH on the event thread and repaints it, for cases where it has to
     * be shown again after it was built.
     */
    fun forceRefreshTopPanel() {
        if (userPanelDisplay) {
            ApplicationManager.getApplication().invokeLater {
                contentPanel.add(topLinePanel, BorderLayout.NORTH)
                topLinePanel.revalidate()
                topLinePanel.repaint()
            }
        }
    }


    /**
     * An empty content string means this is the first chunk, so the step panel is made collapsible
     * and hidden as the answer begins. previousOffset and the new length bound the text just
     * appended. For example, if the content was "abc" and the chunk is "de", the range is 3 to 5.
     * An empty chunk, as sent by noMoreUpdates, gives an empty range at the end.
     */
    override fun updateContent(content: String) {
        if (chatMessage.content.isEmpty()) {
            messageContentComponent.stepPanel.makeCollapsible(true)
            messageContentComponent.stepPanel.hideContent()
        }
        val previousOffset = chatMessage.content.length
        chatMessage.content += content
        val annotations =
            overlappingAnnotations(
                chatMessage.annotations,
                startOffset = previousOffset,
                endOffset = chatMessage.content.length)
        // Always diffs against the full accumulated content, not only the chunk, because a chunk
        // can extend the previous partial and start new ones at once.
        when (val diffContentResult = diffContent()) {
            is DiffContentResult.Update -> {
                updateLastComponent(diffContentResult.markdownPartial, annotations)
            }

            is DiffContentResult.Insert -> {
                insertNewComponents(diffContentResult.newPartials, diffContentResult.lastPartial, annotations)
            }

            is DiffContentResult.NoUpdate -> log.trace("No update needed")
        }
        revalidate()
        repaint()

    }

    /**
     * lastPartial is rewritten first, without annotations, because its text may have grown before
     * the next partial began. Each MARKDOWN partial becomes HTML, and each CODE_BLOCK becomes a
     * container that receives the same annotations list as banners when that list is not empty.
     */
    fun insertNewComponents(newPartials: List<Markdown.MarkdownPartial>, lastPartial: MarkdownPartial? = null, annotations: List<ChatAnnotation> = emptyList()) {
        lastPartial?.let {
            updateLastComponent(it)
        }

        newPartials.forEach { newPartial ->
            val component = when (newPartial.type) {
                Markdown.MarkdownType.MARKDOWN -> HtmlContentComponent(
                    ChatMarkdownTransformer.toHtml(
                        newPartial.content
                    )
                )

                Markdown.MarkdownType.CODE_BLOCK -> {
                    val container = CodeBlockContainer(
                        newPartial,
                        project,
                        newPartial.index,
                        chatMessage,
                        conversationService
                    )
                    if (annotations.isNotEmpty()) {
                        container.setCodeBlockBanners(annotations)
                    }
                    container
                }
            }
            messageContentComponent.add(component)
            // Runs after every add, but it only acts while exactly one content child exists.
            removeTopMarginFromFirstCodeBlock()
        }
    }


    /**
     * Does nothing until at least one content child follows child 0, or when the project is
     * disposed. An HTML child gets its HTML rebuilt. A code block gets its editor text replaced
     * and, when the panel allows diffs, is linked to the first code diff whose codeblock equals
     * the text just set.
     */
    private fun updateLastComponent(markdownPartial: MarkdownPartial, annotations: List<ChatAnnotation> = emptyList()) {
        if (messageContentComponent.components.size >= 2 &&
            !project.isDisposed
        ) {

            val lastComponent = messageContentComponent.components.let { it[it.size - 1] }
            if (lastComponent is HtmlContentComponent) {
                lastComponent.setText(ChatMarkdownTransformer.toHtml(markdownPartial.content))
            } else if (lastComponent is CodeBlockContainer) {
                lastComponent.getCodeBlockPanel().codeBlock.getEditorTextField().setText(markdownPartial.content)
                if (chatMessage.codeDiffs.isNotEmpty() && lastComponent.getCodeBlockPanel().isDiffable()) {
                    val matchingDiff =
                        chatMessage.codeDiffs.firstOrNull { it.codeEdit.codeblock == lastComponent.getCodeBlockPanel().codeBlock.getEditorTextField().text }
                    if (matchingDiff != null) {
                        lastComponent.getCodeBlockPanel().setDiffable(matchingDiff)
                    }
                }
                lastComponent.getCodeBlockPanel().codeBlock.getEditorTextField().revalidate()
                lastComponent.getCodeBlockPanel().codeBlock.getEditorTextField().repaint()
                if (annotations.isNotEmpty()) {
                    lastComponent.setCodeBlockBanners(annotations)
                }
            }

        }
    }

    /**
     * Passing an empty chunk forces one more diff with no new text, so the final partial is
     * re-rendered with its complete content.
     */
    override fun noMoreUpdates() {
        // Perform a diff to check if there are any changes to be applied
        updateContent("")

        // enable remaining disabled code block controls (if any)
        messageContentComponent.components.forEach {
            // Only code-block containers are touched, and only their disabled control panels are
            // enabled.
            if (it is CodeBlockContainer) {
                if (!it.getCodeBlockPanel().controlPanel.isEnabled) {
                    it.getCodeBlockPanel().controlPanel.isEnabled = true
                }
            }
        }
        // Trims the trailing code block's margin once the message is complete, so the bottom
        // spacing is set only after no more partials can follow.
        removeMarginFromCodeBlock()
        revalidate()
        repaint()
    }

    private fun removeTopMarginFromFirstCodeBlock() {
        // A size of 2 means child 0 plus exactly one content child, which is therefore the first
        // content component.
        if (messageContentComponent.components.size == 2) {
            val firstComponent = messageContentComponent.components[1]
            if (firstComponent is CodeBlockContainer) {
                firstComponent.noTopBorder()
            }
        }
    }


    private fun removeMarginFromCodeBlock() {
        if (messageContentComponent.components.isNotEmpty()) {
            val lastComponent = messageContentComponent.components.last()
            if (lastComponent is CodeBlockContainer) {
                // A block still carrying the "first" outer border is both first and last, so both
                // vertical borders go. Otherwise only the bottom border is removed.
                if (lastComponent.border == Style.Borders.codeBlockOuterBorderFirst) {
                    lastComponent.noVerticalBorders()
                } else {
                    lastComponent.noBottomBorder()
                }
            }
        }
    }


    /**
     * Annotations are grouped by their start and stop offsets. With none, all partials are
     * inserted in one call. Otherwise each partial is inserted on its own with the groups whose
     * end lies inside it; for the last partial it is enough that the end is at or after its start.
     * With partials 0..10 and 10..30, an end of 5 goes to the first partial, an end of 10 to both,
     * and an end of 40 only to the last.
     */
    private fun setOk(message: ChatMessage) {
        val annotations = message.annotations
            .groupBy { AnnotationOffset(it.startOffset, it.stopOffset) }
        val partialOffsets = Markdown.decomposeASTtoPartialOffsets(message.content)
        if (annotations.isEmpty()) {
            insertNewComponents(partialOffsets)
        } else {
            val newComponents = mutableListOf<PartialOffsetsWithAnnotations>()
            var partialOffsetsWithAnnotations =  PartialOffsetsWithAnnotations()
            for (partialOffset in partialOffsets) {
                partialOffsetsWithAnnotations.addPartial(partialOffset)
                for (annotationOffset in annotations.keys) {
                    if (annotationOffset.end >= partialOffset.start &&
                        (annotationOffset.end <= partialOffset.end || partialOffset == partialOffsets.last())
                    ) {
                        // The key comes from annotations.keys, so the lookup cannot be null.
                        partialOffsetsWithAnnotations.addAnnotations(annotations[annotationOffset]!!)
                    }
                }
                newComponents.add(partialOffsetsWithAnnotations)
                partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            }
            newComponents.forEach {
                insertNewComponents(it.partials, null, it.annotations)
            }
        }
    }

    /**
     * Replaces any notification already in SOUTH with an error notification showing message.
     */
    fun setError(message: String) {
        clearSouth()
        contentPanel.add(NotificationComponent(message, NotificationType.ERROR), BorderLayout.SOUTH)
    }

    /**
     * Focus is given up at once, before the deferred block runs. The deferred block empties the
     * content, drops every child except child 0, and shows the message in a notification of the
     * default type.
     */
    fun setFilter(message: String) {
        this.isFocusable = false
        FocusManager.getCurrentManager().focusNextComponent()

        ApplicationManager.getApplication().invokeLater { ->
            chatMessage.content = ""
            removeAllButFirst(messageContentComponent)
            messageContentComponent.repaint()
            messageContentComponent.revalidate()

            clearSouth()
            contentPanel.add(NotificationComponent(message), BorderLayout.SOUTH)
            contentPanel.revalidate()
            contentPanel.repaint()
        }
    }

    /**
     * If no content has arrived yet, the text and body are cleared. An optional message is then
     * rendered as Markdown partials and followed by the cancelled notice. Its border depends on
     * whether any content child remains, and a count below 2 means only child 0 is left.
     */
    fun setCancelled(message: String? = null) {

        if (isInitialMessage()) {
            chatMessage.content = ""

            // Remove all but the first component
            removeAllButFirst(messageContentComponent)
            messageContentComponent.revalidate()
            messageContentComponent.repaint()
        }

        message?.let {
            insertNewComponents(Markdown.decomposeASTtoPartialOffsets(it))
        }
        removeMarginFromCodeBlock()
        clearSouth()
        NotificationComponent(
            CopilotBundle.get("copilot.chat.message.cancelled.text"),
            NotificationType.INFO
        ).apply {
            border = if (messageContentComponent.components.size < 2)
                Style.Borders.notificationBelowEmptyMessageBorder else Style.Borders.notificationBelowContentBorder

            contentPanel.add(this, BorderLayout.SOUTH)
        }
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * True only when child 0 is the sole child and is a StepPanelComponent.
     */
    private fun isInitialMessage(): Boolean {
        // Check if the first component is a step panel, which indicates the message has not started receiving content.
        if (messageContentComponent.components.size == 1) {
            if (messageContentComponent.components.first() is StepPanelComponent) {
                return true
            }
        }
        return false
    }

    private fun clearSouth() {
        // The cast holds because contentPanel is created with a BorderLayout and never given
        // another layout.
        val layout = contentPanel.layout as BorderLayout
        val southComponent = layout.getLayoutComponent(BorderLayout.SOUTH)
        if (southComponent != null) {
            contentPanel.remove(southComponent)
        }
    }

    /**
     * Only FILE references are counted. If there are none, no panel is shown even when other
     * reference types exist. Unlike the notification setters, this one adds to SOUTH without
     * calling clearSouth.
     */
    fun setReferences(chatReferences: Map<ReferenceType, List<ChatReference>>) {
        if (chatReferences.isEmpty()) return
        val numberOfReferences = countFiles(chatReferences)
        if (numberOfReferences == 0) {
            return
        }

        CollapsiblePanel(referencesLabel(numberOfReferences)).apply {
            border = Style.Borders.referencesCollapsiblePanelBorder

            ChatReferencesListPanel(chatReferences, project).apply {
                addContent(this)
            }

            contentPanel.add(this, BorderLayout.SOUTH)
        }
    }

    /**
     * A count of 1 uses the singular bundle key; any other count uses the plural key, and the
     * count is passed as the message argument.
     */
    private fun referencesLabel(numberOfReferences: Int): String {
        return if (numberOfReferences == 1) CopilotBundle.get(
            "copilot.chat.message.references.singular.text", numberOfReferences
        )
        else
            CopilotBundle.get("copilot.chat.message.references.plural.text", numberOfReferences)
    }

    private fun countFiles(chatReferences: Map<ReferenceType, List<ChatReference>>): Int {
        if (chatReferences.isEmpty()) {
            return 0
        }
        // Sums the list sizes under the FILE key. Every other reference type is ignored.
        return chatReferences.filter { it.key == ReferenceType.FILE }.flatMap { it.value }.size
    }

    private fun diffContent(): DiffContentResult {

        // The count excludes child 0, so it equals the number of partials already rendered.
        val partials = Markdown.decomposeASTtoPartialOffsets(chatMessage.content)
        val contentComponentsCount = messageContentComponent.components.size - 1

        // If the number of components has increased, we need to add new components
        return if (partials.size > contentComponentsCount) {
            val numberOfNewComponents = partials.size - contentComponentsCount
            // Take the last N partials
            val newPartials = partials.subList(partials.size - numberOfNewComponents, partials.size)
            // True when content children already exist. The partial refreshed is then the one at
            // index contentComponentsCount - 1.
            if (partials.size > numberOfNewComponents) {
                // Take the partial immediately before the ones to be added (to be updated)
                val lastPartial =
                    partials.getOrNull(partials.size - (numberOfNewComponents + 1))
                DiffContentResult.Insert(
                    newPartials = newPartials,
                    lastPartial = lastPartial)
            } else {
                DiffContentResult.Insert(newPartials)
            }
        } else if (partials.isEmpty()) {
            DiffContentResult.NoUpdate
        } else {
            DiffContentResult.Update(partials.last())
        }

    }
}
