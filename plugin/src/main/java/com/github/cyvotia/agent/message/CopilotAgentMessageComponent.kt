/*
 * Renders one agent chat message as a Swing panel. The base class builds the content first. A
 * QUERY message then has its content panel moved into a right-aligned bubble, and that bubble is
 * wrapped in an overlay whose top strip holds a hover toolbar. One shared mouse listener on every
 * overlay component shows or hides that toolbar, based on the chat mode and the restorable working
 * set. Diff display is handed to a DiffManager, whose callbacks return here to hide the diff, fire
 * a property change or re-render the contents.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.contentRender.MessageContentRendererFactory
import com.github.cyvotia.agent.message.diff.DiffManager
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.agent.tokens.FileTokenSupport
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.text.StyledDocument

/**
 * Agentic chat message component.
 *
 * Extends [AbstractMessageComponent] and uses its shared [AbstractMessageComponent.initialize].
 *
 * For QUERY messages, a right-aligned bubble is built from the shared message content panel.
 */
class CopilotAgentMessageComponent(
    project: Project,
    val message: CopilotAgentMessage,
    toolbarActions: List<AnAction> = emptyList(),
    toolbarDeveloperActions: List<AnAction> = emptyList()
) : AbstractMessageComponent(project, toolbarActions, toolbarDeveloperActions) {

    /**
     * Used only by renderUserMessageContext to find a renderer for the user context.
     */
    private val contentRendererFactory: MessageContentRendererFactory = project.service()

    /**
     * Remembers the context component added at SOUTH, so the next render can remove it before
     * adding its replacement.
     */
    private var contextComponent: Component? = null

    // Content container into which context components are added
    private var mainContentContainer: JPanel? = null
    // Present for query hover overlay installation
    private var overlayContainerRef: JPanel? = null
    /**
     * Stays null unless the message is a QUERY, so the null-safe calls on it make hover handling
     * and the hover toolbar refresh do nothing for other types.
     */
    private var hoverPanelRef: ActionButtonsPanel? = null
    private var topStripRef: JPanel? = null

    /**
     * Starts as the constructor's toolbar actions; updateToolbarActions later replaces the panel's
     * actions with a restore action when one applies.
     */
    private var hoverPanelActions: List<AnAction> = toolbarActions

    /**
     * The diffAccepted event fires false to true so that listeners see a real change, and
     * onRenderContents re-renders whatever message.contents holds at call time.
     */
    private val diffManager = DiffManager(
        project = project,
        message = message,
        onShowCode = { showCode() },
        onDiffAccepted = { firePropertyChange("diffAccepted", false, true) },
        onRenderContents = { renderContents(message.contents) }
    )

    // Shows the hover toolbar while the pointer is over the query overlay
    private val hoverShowHideListener = object : MouseAdapter() {
        // Visibility is checked again on each enter, so a change to hasRestorableWorkingSet is
        // picked up. The hover container starts hidden, so it must be toggled together with the
        // panel.
        override fun mouseEntered(e: MouseEvent) {
            if (shouldShowHoverPanel()) {
                (hoverPanelRef?.parent as? JPanel)?.isVisible = true
                hoverPanelRef?.isVisible = true
                hoverPanelRef?.update()
            } else {
                (hoverPanelRef?.parent as? JPanel)?.isVisible = false
                hoverPanelRef?.isVisible = false
            }
        }
        // Exit events also fire when the pointer moves between child components, because every
        // child has this listener. The point is converted to overlay coordinates and the toolbar
        // is hidden only outside the overlay: with a 300x80 overlay, (310, 40) hides it and (150,
        // 40) keeps it.
        override fun mouseExited(e: MouseEvent) {
            val base = overlayContainerRef ?: return
            val converted = SwingUtilities.convertPoint(e.component, e.point, base)
            val inside = converted.x in 0 until base.width && converted.y in 0 until base.height
            if (!inside) {
                (hoverPanelRef?.parent as? JPanel)?.isVisible = false
                hoverPanelRef?.isVisible = false
            }
        }
    }

    init {
        isOpaque = false
        // Lets data-context consumers read this message under the MESSAGE key; every other key
        // resolves to null.
        DataManager.registerDataProvider(this) { dataId ->
            if (CopilotAgentDataKeys.MESSAGE.`is`(dataId)) message else null
        }

        // Content initialization uses shared base method
        initialize(message.contents)

        // Highlight file tokens on the EDT
        runInEdt { highlightFileTokens(this) }

        // The bubble must be built before the overlay, because the overlay embeds
        // mainContentContainer, which only buildBubbleContainer creates.
        when (message.type) {
            CopilotAgentMessageType.QUERY -> {
                // QUERY: build custom bubble container then install hover overlay
                buildBubbleContainer()
                installHoverOverlayForQuery()
            }
            CopilotAgentMessageType.RESPONSE, CopilotAgentMessageType.WELCOME -> {
                // RESPONSE / WELCOME: default content (no bubble)
            }
        }

        // Initialize QUERY message toolbar.
        if (message.type == CopilotAgentMessageType.QUERY) {
            // Runs after the overlay exists, so the hover panel can receive the restore action.
            updateToolbarActions()
        }

        // Apply initial model information
        updateModelInformation(message.modelInformation)

        // Default border
        border = BorderFactory.createEmptyBorder()
    }

    /**
     * Walks the component tree depth-first. A JEditorPane is matched before Container, so its
     * children are not visited, and only HTML panes backed by a StyledDocument get token
     * highlighting.
     */
    private fun highlightFileTokens(component: Component) {
        when (component) {
            is JEditorPane -> {
                if (component.contentType.equals("text/html", ignoreCase = true)) {
                    val doc = component.document as? StyledDocument ?: return
                    FileTokenSupport.highlightInDocument(doc)
                }
            }
            is Container ->
                component.components.forEach { highlightFileTokens(it) }
        }
    }

    /**
     * Build right-aligned bubble and embed it inside [mainContentContainer].
     */
    private fun buildBubbleContainer() {
        // Detach the content panel so it can be wrapped in the bubble
        val contentPanel = getMessageContentPanel()
        // A Swing component has one parent, so the content panel is detached here before the
        // bubble embeds it.
        remove(contentPanel)
        // The transformer strips horizontal padding only from components whose class matches the
        // given MarkdownPane name.
        val bubble = MessageContentBubble.buildRightAlignedBubble(
            contentPanel,
            this.font,
            { baseFont -> this.getFontMetrics(baseFont) },
            contentTransformer = { content ->
                MessageContentBubble.stripHorizontalPadding(
                    content,
                    setOf("com.github.cyvotia.agent.message.markdown.MarkdownPane")
                )
            }
        )
        // The container is first added at CENTER of this panel. When the overlay later adds it, it
        // moves to the overlay, and the overlay takes CENTER instead.
        mainContentContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
        }
        mainContentContainer?.let { container ->
            container.add(bubble, BorderLayout.CENTER)
            add(container, BorderLayout.CENTER)
        }
    }

    /**
     * Install hover overlay specialized for QUERY messages.
     * Builds: overlay > topStrip(ActionButtonsPanel) + mainContentContainer.
     */
    private fun installHoverOverlayForQuery() {
        // The panel itself is visible, but its wrapping container starts hidden, so nothing shows
        // until mouseEntered allows it.
        hoverPanelRef = ActionButtonsPanel(hoverPanelActions).apply {
            isOpaque = false
            isVisible = true
            isEnabled = true
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
        }
        normalizeHoverButtonInsets(hoverPanelRef)
        val hoverContainer = object : JPanel(BorderLayout()) {
            override fun isOpaque(): Boolean = false
        }.apply {
            isVisible = false
            add(hoverPanelRef!!, BorderLayout.CENTER)
        }
        val overlay = JPanel(BorderLayout()).apply { isOpaque = false }
        overlayContainerRef = overlay
        // The strip's height is fixed while its width follows the layout, so it reserves room
        // above the bubble even when the toolbar is hidden.
        val topStripHeight = JBUI.scale(24)
        topStripRef = object : JPanel(BorderLayout()) {
            override fun isOpaque(): Boolean = false
            override fun getPreferredSize(): Dimension = Dimension(super.getPreferredSize().width, topStripHeight)
        }.apply {
            add(hoverContainer, BorderLayout.EAST)
        }
        overlay.add(topStripRef!!, BorderLayout.NORTH)
        overlay.add(mainContentContainer, BorderLayout.CENTER)
        attachRecursive(overlay)
        hoverPanelRef!!.addMouseListener(hoverShowHideListener)
        add(overlay, BorderLayout.CENTER)
    }

    /**
     * Posted to the EDT. QUERY and WELCOME messages get an empty main toolbar, and RESPONSE
     * messages get a copy of the base toolbar actions.
     */
    fun updateToolbarActions() {
        runInEdt {
            val computedActions = when (message.type) {
                CopilotAgentMessageType.QUERY, CopilotAgentMessageType.WELCOME -> emptyList()
                CopilotAgentMessageType.RESPONSE -> getToolbarActions().toList()
            }
            replaceToolbarActions(computedActions)
            // After toolbar update we also refresh hover panel if QUERY
            if (message.type == CopilotAgentMessageType.QUERY && message.hasRestorableWorkingSet) {
                // Hover actions: restore
                val hoverActions = buildList {
                    // Only the restore action is shown on hover. Without a restorable working set,
                    // the hover panel keeps its constructor actions.
                    add(RestoreAction(message, this@CopilotAgentMessageComponent))
                }
                hoverPanelRef?.replaceToolbarActions(hoverActions)
                normalizeHoverButtonInsets(hoverPanelRef)
                // replaceToolbarActions creates new buttons. Without reattaching the listener,
                // hovering those buttons would not count as inside the overlay and would not show
                // the toolbar.
                hoverPanelRef?.components?.forEach { attachRecursive(it) }
            }
        }
    }

    /**
     * Produces a label only when both the name and the multiplier are non-blank, e.g. name "M"
     * with multiplier "2" gives "M · 2x". Otherwise null is passed on.
     */
    fun updateModelInformation(modelInformation: ModelInformation?) {
        val modelInfo = modelInformation?.let {
            val name = it.modelName
            if (!name.isNullOrBlank() && !it.modelBillingMultiplier.isNullOrBlank()) {
                "$name · ${it.modelBillingMultiplier}x"
            } else null
        }
        replaceModelInformation(modelInfo)
    }

    /**
     * Resets the left inset of the hover toolbar's action buttons.
     */
    private fun normalizeHoverButtonInsets(panel: ActionButtonsPanel?) {
        if (panel == null) return
        // The gap scales to 0, so every button ends up with a zero left inset.
        val leftGap = JBUI.scale(0)
        val buttons = panel.components.filterIsInstance<ActionButton>()
        buttons.forEachIndexed { idx, btn ->
            val left = if (idx == 0) 0 else leftGap
            btn.border = BorderFactory.createEmptyBorder(0, left, 0, 0)
        }
        panel.revalidate()
        panel.repaint()
    }

    /**
     * Removes any earlier context component first, so repeated calls never stack them. A null
     * context only removes it, and layout is refreshed only when something changed.
     */
    fun renderUserMessageContext(userMessageContext: MessageContent.UserMessageContext?) {
        var uiChanged = false

        contextComponent?.let {
            mainContentContainer?.remove(it)
            contextComponent = null
            uiChanged = true
        }

        userMessageContext?.let { context ->
            contentRendererFactory.getRenderer(context)?.render(context, this)?.let { comp ->
                mainContentContainer?.add(comp, BorderLayout.SOUTH)
                contextComponent = comp
                uiChanged = true
            }
        }

        if (uiChanged) {
            mainContentContainer?.revalidate()
            mainContentContainer?.repaint()
        }
    }

    // Only decides visibility
    private fun shouldShowHoverPanel(): Boolean = when (message.chatMode) {
        "Ask" -> true
        "Agent", "Edit" -> message.hasRestorableWorkingSet
        else -> false

    }

    /**
     * Also invoked through the DiffManager's onShowCode callback.
     */
    fun showCode() {
        diffManager.setDiffPanelVisibility(false)
        revalidate()
        repaint()
    }

    fun showDiff() {
        // Leaves the layout untouched when there is no diff to show.
        if (!diffManager.hasDiff()) return
        diffManager.setDiffPanelVisibility(true)
        revalidate()
        repaint()
    }

    fun initializeDiff(diffComponent: DiffPanelContainer) {
        diffManager.initializeDiff(diffComponent)
    }

    fun hasDiff(): Boolean = diffManager.hasDiff()

    /**
     * Adds the listener to the component and to every descendant, depth-first.
     */
    private fun attachRecursive(c: Component) {
        c.addMouseListener(hoverShowHideListener)
        if (c is Container) {
            c.components.forEach { attachRecursive(it) }
        }
    }
}
