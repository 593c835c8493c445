/*
 * The Swing view of one agent chat session: a toolbar with the session name and the session
 * actions at the top, the list of message components in a scroll pane in the middle, and the
 * suggest-next panel above the input panel at the bottom. The session controller builds it, adds
 * and removes message components through it, and turns submitting on and off.
 */
package com.github.cyvotia.agent.session.component

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.input.ChatSuggestNextPanel
import com.github.cyvotia.agent.input.CopilotAgentInputPanel
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.actions.CopyMessageContentsAction
import com.github.cyvotia.agent.message.isResponse
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.agent.rating.UnhelpfulAction
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.listener.DragAndDropFileListener
import com.github.cyvotia.chat.contentExclusion.ContentExclusionInfoPanel
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.context.listeners.DockContainerHandler
import com.github.cyvotia.context.listeners.FileProcessorService
import com.github.cyvotia.ui.component.ScrollablePanel
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import kotlinx.coroutines.CoroutineScope

internal class CopilotAgentSessionComponent(
    private val project: Project,
    coroutineScope: CoroutineScope,
    private val session: CopilotAgentSession,
    val messageBus: CopilotMessageBus,
    toolbarActions: List<AnAction>,
) : JPanel(BorderLayout()), Disposable {

    /**
     * The session name on the left and the session actions (redo, history, new session) on the
     * right. The controller swaps the actions when feature flags change.
     */
    class ToolbarPanel(actions: List<AnAction>) : JPanel(BorderLayout()) {
        val titleLabel = JBLabel()
        val toolbarActionSection = ActionButtonsPanel(actions)

        init {
            border = JBUI.Borders.empty(4, 8)
            add(titleLabel, BorderLayout.CENTER)
            add(toolbarActionSection, BorderLayout.EAST)
        }
    }

    val toolbarPanel = ToolbarPanel(toolbarActions)

    val inputPanel = CopilotAgentInputPanel(
        project = project,
        coroutineScope = coroutineScope,
        initialInput = session.input,
        inputHistory = session.history,
        messageBus = messageBus,
    )

    val chatSuggestNextPanel = ChatSuggestNextPanel(inputPanel.textInputArea, project).apply { isVisible = false }

    // Tracks the viewport's width, so messages wrap to the window instead of widening the list.
    private val messagesPanel = ScrollablePanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(4)
    }

    private val scrollPane = JBScrollPane(
        messagesPanel,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
    ).apply { border = JBUI.Borders.empty() }
        // The list follows its growing messages (a tool's confirmation among them) while the view sits at the bottom,
        // unless the Chat page's "scroll to the newest message" is off.
        .also { StickyScrollingManager(messagesPanel, it, CopilotApplicationSettings.settings().enableAutoScrollToBottom) }

    /**
     * The components in the message list, top to bottom, in the order they were added.
     */
    val messageComponents: List<Component>
        get() = messagesPanel.components.toList()

    init {
        val bottom = JPanel(BorderLayout()).apply {
            // The content-exclusion banner shows above the input while the selected file is excluded.
            add(JPanel(BorderLayout()).apply {
                add(ContentExclusionInfoPanel(), BorderLayout.NORTH)
                add(chatSuggestNextPanel, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            add(inputPanel, BorderLayout.CENTER)
        }
        // An editor tab dropped on the input becomes a file reference.
        DockContainerHandler(project, inputPanel, FileProcessorService(project)).register()
        add(toolbarPanel, BorderLayout.NORTH)
        add(scrollPane, BorderLayout.CENTER)
        add(bottom, BorderLayout.SOUTH)
        // Files dropped on the session (its input included) become context chips; children added since get it on the next attach.
        val dropListener = DragAndDropFileListener(project)
        addAncestorListener(object : AncestorListenerAdapter() {
            override fun ancestorAdded(event: AncestorEvent?) = dropListener.addDragAndDropListenerToAllChildren(this@CopilotAgentSessionComponent)
        })
        refreshSessionName()
        // Actions inside the session (restore, redo, rating) reach its bus and session through these keys.
        DataManager.registerDataProvider(this) { dataId ->
            when {
                CopilotAgentDataKeys.MESSAGE_BUS.`is`(dataId) -> messageBus
                CopilotAgentDataKeys.SESSION.`is`(dataId) -> session
                else -> null
            }
        }
        // Messages already in the session (the welcome message, or a restored conversation) are
        // shown at once.
        session.messages.forEach { addMessage(it) }
    }

    /**
     * Adds the message's component at the end of the list and scrolls to it.
     */
    fun addMessage(message: CopilotAgentMessage): CopilotAgentMessageComponent {
        val toolbarActions = if (message.type.isResponse()) responseActions(message) else emptyList()
        val messageComponent = CopilotAgentMessageComponent(project, message, toolbarActions)
        Disposer.register(this, messageComponent)
        messagesPanel.add(messageComponent)
        relayout()
        if (CopilotApplicationSettings.settings().enableAutoScrollToBottom) scrollToBottom()
        return messageComponent
    }

    /** An answer's actions: copy (Ask mode) and the rating actions, as the inline chat lists them. */
    private fun responseActions(message: CopilotAgentMessage): List<AnAction> =
        listOfNotNull(CopyMessageContentsAction().takeIf { message.chatMode == "Ask" }, HelpfulAction(), UnhelpfulAction())

    fun removeMessage(messageComponent: CopilotAgentMessageComponent) {
        removeComponents(listOf(messageComponent))
    }

    /**
     * Removes every component of the list that matches the predicate.
     */
    fun removeMessagesIf(predicate: (Component) -> Boolean) {
        removeComponents(messageComponents.filter(predicate))
    }

    /**
     * Removes a user (query) message and the response that follows it.
     */
    fun removeUserMessage(message: CopilotAgentMessage) {
        val components = messageComponents
        val index = components.indexOfFirst { it is CopilotAgentMessageComponent && it.message == message }
        if (index < 0) return
        val toRemove = mutableListOf(components[index])
        val next = components.getOrNull(index + 1)
        if (next is CopilotAgentMessageComponent && next.message.type == CopilotAgentMessageType.RESPONSE) {
            toRemove.add(next)
        }
        removeComponents(toRemove)
    }

    /**
     * Removes the given component and every component below it.
     */
    fun removeCurrentAndBelowComponents(messageComponent: Component) {
        val components = messageComponents
        val index = components.indexOf(messageComponent)
        if (index < 0) return
        removeComponents(components.subList(index, components.size).toList())
    }

    fun refreshSessionName() {
        toolbarPanel.titleLabel.text = session.name.value
    }

    fun updateToolBar() {
        toolbarPanel.toolbarActionSection.update()
    }

    fun allowSubmit() {
        inputPanel.allowSubmit()
    }

    fun preventSubmit() {
        inputPanel.preventSubmit()
    }

    private fun removeComponents(components: List<Component>) {
        if (components.isEmpty()) return
        components.forEach { component ->
            messagesPanel.remove(component)
            if (component is Disposable) {
                Disposer.dispose(component)
            }
        }
        relayout()
    }

    private fun relayout() {
        messagesPanel.revalidate()
        messagesPanel.repaint()
    }

    private fun scrollToBottom() {
        SwingUtilities.invokeLater {
            val bar = scrollPane.verticalScrollBar
            bar.value = bar.maximum
        }
    }

    override fun dispose() {
        messagesPanel.removeAll()
    }
}
