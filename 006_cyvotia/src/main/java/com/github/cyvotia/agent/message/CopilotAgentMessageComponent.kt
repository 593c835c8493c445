/*
 * Renders one chat message as a Swing component. The init block has initialize lay out the message
 * contents and exposes the message through the action data context. For QUERY messages it then
 * wraps the content in a right-aligned bubble and lays a top strip of hover buttons over it. One
 * shared mouse listener, attached to every component under that overlay, shows or hides the
 * buttons based on chat mode and whether a restorable working set exists. DiffManager switches
 * between code blocks and a diff panel, and renderUserMessageContext docks a context view below
 * the bubble.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.contentRender.MessageContentRendererFactory
import com.github.cyvotia.agent.message.diff.DiffManager
import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.agent.tokens.ContextInputTokenSupport
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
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
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.text.StyledDocument

/**
 * GitHub Copilot Chat消息组件实现类
 * 扩展AbstractMessageComponent，渲染GitHub Copilot Chat消息内容
 * @property message GitHub Copilot Chat消息数据
 */
class CopilotAgentMessageComponent(
    project: Project,
    val message: CopilotAgentMessage,
    toolbarActions: List<AnAction> = emptyList(),
    toolbarDeveloperActions: List<AnAction> = emptyList(),
    statusLeftInset: Int? = null,
    private val isHistoryRestore: Boolean = false
) : AbstractMessageComponent(
    project,
    toolbarActions,
    toolbarDeveloperActions,
    statusLeftInset
) {
    /** 上下文信息组件 */
    private var contextComponent: Component? = null

    /** 主要内容容器，用于管理内容区域布局 */
    private var mainContentContainer: JPanel? = null

    /** 消息内容渲染器工厂 */
    private val contentRendererFactory =
        project.service<MessageContentRendererFactory>()

    /** 悬停时显示的操作按钮面板 */
    private var hoverPanelRef: ActionButtonsPanel? = null

    /**
     * 悬停浮层的顶条与覆盖容器
     */
    private var topStripRef: JPanel? = null
    /**
     * Set only for QUERY messages. While it is null, mouseExited returns at once and the hover
     * buttons are never hidden by leaving.
     */
    private var overlayContainerRef: JPanel? = null

    /**
     * Read only when the hover panel is first built. For a QUERY with a restorable working set,
     * updateToolbarActions later swaps these buttons for a single Restore action.
     */
    private var hoverPanelActions: List<AnAction> = toolbarActions

    /** Diff管理器 */
    private val diffManager = DiffManager(
        project = project,
        message = message,
        onCodeClick = { showCode() },
        onDiffAccepted = { firePropertyChange("diffAccepted", false, true) },
        onRefreshRequest = { renderContents(message.contents) }
    )

    /**
     * 鼠标事件监听器，用于处理悬停显示/隐藏逻辑
     */
    private val hoverShowHideListener = object : MouseAdapter() {
        // Re-checks shouldShowHoverPanel on every enter, so a change to hasRestorableWorkingSet
        // takes effect on the next hover without rebuilding anything.
        override fun mouseEntered(e: MouseEvent) {
            updateHoverPanelVisibility(shouldShowHoverPanel())
        }

        override fun mouseExited(e: MouseEvent) {
            val overlay = overlayContainerRef ?: return
            // Swing fires exited whenever the pointer moves from one child to another, so the
            // point is mapped into overlay coordinates first.
            val pointInContainer = SwingUtilities.convertPoint(e.component, e.point, overlay)

            // 检查鼠标是否在容器范围内
            val isInContainer = pointInContainer.x >= 0 && pointInContainer.x < overlay.width &&
                              pointInContainer.y >= 0 && pointInContainer.y < overlay.height

            // Hides only when the pointer is outside the overlay's bounds. With a 300x80 overlay,
            // (150, 20) keeps the buttons, while (310, 20) fails x < width and hides them.
            if (!isInContainer) {
                updateHoverPanelVisibility(false)
            }
        }
    }

    /**
     * Order matters here: content must be rendered before highlighting and bubbling, and the
     * bubble must exist before the overlay adopts mainContentContainer.
     */
    init {
        // 维持父级透明
        isOpaque = false

        // 注册数据提供器，使消息本身可通过 Action 数据上下文中获取
        DataManager.registerDataProvider(this) { dataId ->
            when {
                // Any other key returns null, so lookups for other data ids fall through to other
                // providers.
                CopilotAgentDataKeys.MESSAGE.`is`(dataId) -> message
                else -> null
            }
        }

        // 渲染消息内容
        initialize(message.contents)
        val messageContentPanel = getMessageContentPanel()
        // 提问消息：开启 MarkdownPane 级代码块懒初始化完成回调
        if (message.type == CopilotAgentMessageType.QUERY && !isHistoryRestore) {
            // Only direct children of the content panel are checked; a MarkdownPane nested deeper
            // does not get the flag. Restored history messages skip this entirely.
            for (i in 0 until messageContentPanel.componentCount) {
                val c = messageContentPanel.getComponent(i)
                (c as? MarkdownPane)?.revalidateOnCodeBlockInit = true
            }
        }

        // 应用 token 高亮样式
        runInEdt { highlightInputTokens(this) }

        // RESPONSE and WELCOME keep the layout produced by initialize; only QUERY gets the bubble
        // and the hover overlay.
        when (message.type) {
            CopilotAgentMessageType.QUERY -> {
                buildBubbleContainer()
                installHoverOverlayForQuery()
            }
            CopilotAgentMessageType.RESPONSE -> {}
            CopilotAgentMessageType.WELCOME -> {}
        }

        // 更新消息级工具栏动作
        if (message.type == CopilotAgentMessageType.QUERY){
            // updateToolbarActions posts its work through runInEdt, so the Restore button may
            // appear after this constructor has returned.
            updateToolbarActions()
        }
        // 更新模型信息
        updateModelInformation(message.modelInformation)
        // 样式：清除默认内边距，由容器外层控制留白
        border = BorderFactory.createEmptyBorder()
    }

    /**
     * Returns quietly when no hover panel exists, as for non-QUERY messages.
     */
    private fun updateHoverPanelVisibility(visible: Boolean) {
        val panel = hoverPanelRef ?: return
        // The panel's parent is the rounded hoverContainer, which starts hidden. Toggling the
        // parent is what makes the rounded background appear or disappear along with the buttons.
        val parentTopStrip = panel.parent as? JPanel
        parentTopStrip?.isVisible = visible
        panel.isVisible = visible
        if (visible) {
            panel.update()
        }
    }

    /**
     * 递归为子组件注册悬停监听器以控制悬停面板可见性
     */
    private fun attachHoverListenerRecursively(c: Component) {
        // Covers only the components present at call time. Children added later need another call,
        // which is why updateToolbarActions re-attaches to the new buttons.
        c.addMouseListener(hoverShowHideListener)
        if (c is Container) {
            c.components.forEach { attachHoverListenerRecursively(it) }
        }
    }

    /**
     * 是否应显示悬停面板：
     * - Ask: 始终显示（用于复制/评分/重试）
     * - Edit/Agent: 仅当存在可用工作区快照且能够恢复时显示
     */
    private fun shouldShowHoverPanel(): Boolean {
        // Any mode other than the three listed yields false, so the hover buttons stay hidden.
        return when (message.chatMode) {
            "Ask" -> true
            "Edit", "Agent" ->
                message.hasRestorableWorkingSet
            else -> false
        }
    }

    /**
     * 为输入区和消息氣泡中的token添加token样式
     */
    private fun highlightInputTokens(component: Component) {
        // Walks the whole component tree. Only editor panes whose content type is text/html and
        // whose document is a StyledDocument get highlighted; everything else is skipped.
        when (component) {
            is JEditorPane -> {
                val contentType = component.contentType
                if (contentType.equals("text/html", ignoreCase = true)) {
                    val doc = component.document as? StyledDocument ?: return
                    ContextInputTokenSupport.highlightInDocument(component, doc)
                }
            }
            is Container -> component.components
                .filterNotNull()
                .forEach { child -> highlightInputTokens(child as Component) }
            else -> {}
        }
    }

    /**
     * 构建气泡式(聊天框)样式容器(仅用于QUERY类型消息)
     */
    private fun buildBubbleContainer() {
        // A Swing component can have only one parent, so the content panel is detached here before
        // the bubble takes it as its content.
        remove(getMessageContentPanel())

        val bubble =
            MessageContentBubble.buildRightAlignedBubble(
                content = getMessageContentPanel(),
                baseFont = font,
                fontMetricsProvider = { getFontMetrics(it) },
                makeBodyTransparent = { body ->
                    MessageContentBubble.stripHorizontalPadding(
                        body,
                        setOf("com.github.cyvotia.agent.message.markdown.MarkdownPane")
                    )
                }
            )
        // This transparent wrapper is the piece that installHoverOverlayForQuery moves into the
        // overlay's center and that renderUserMessageContext docks context into.
        mainContentContainer = JPanel(BorderLayout()).apply {
            isOpaque = false
            isFocusable = false
        }
        mainContentContainer?.let { container ->
            container.add(bubble, BorderLayout.CENTER)
            // Added to this component for now. Adding the container to the overlay later reparents
            // it away from here.
            add(container, BorderLayout.CENTER)
        }
    }

    /**
     * 为 QUERY 消息安装右上角悬停浮层按钮
     */
    private fun installHoverOverlayForQuery() {
        // 1) 右上角浮层按钮面板
        val hoverPanel = ActionButtonsPanel(hoverPanelActions)
        hoverPanel.isOpaque = false
        hoverPanel.isFocusable = false
        // Left visible on purpose: hover visibility is driven by hoverContainer and by
        // updateHoverPanelVisibility, not by this initial flag.
        hoverPanel.isVisible = true
        hoverPanel.isEnabled = true
        // 容器去掉留白
        hoverPanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
        hoverPanelRef = hoverPanel
        normalizeHoverButtonInsets(hoverPanel)

        // Non-opaque, so it paints its own rounded background instead of the default rectangle.
        val hoverContainer = object : JPanel(BorderLayout()) {
            init {
                isOpaque = false
                isFocusable = false
                background = Style.Colors.MESSAGE_TOOLBAR_HOVER_BACKGROUND
                border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            }

            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                val oldAA = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val radius = JBUI.scale(12)
                g2.color = background
                // Width and height are reduced by one so the outline stroke stays inside the
                // component's bounds. The arc is JBUI.scale(12), for example 24 pixels at 2x
                // scaling.
                val shape = RoundRectangle2D.Float(
                    0f,
                    0f,
                    (width - 1).toFloat(),
                    (height - 1).toFloat(),
                    radius.toFloat(),
                    radius.toFloat()
                )
                g2.fill(shape)
                // 绘制浅色描边
                g2.color = Style.Colors.SEPARATOR_COLOR
                g2.draw(shape)
                // Restores the previous antialiasing hint so later painting with the same Graphics
                // is not affected.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA)
                // Called after the custom fill; because the panel is non-opaque, this does not
                // paint over the rounded shape.
                super.paintComponent(g)
            }
        }
        // Hidden until the first hover that passes shouldShowHoverPanel.
        hoverContainer.isVisible = false
        hoverContainer.add(hoverPanel, BorderLayout.CENTER)

        // 2) 覆盖容器（北部为固定高度的顶条；中部为主内容）
        val overlay = JPanel(BorderLayout()).apply {
            isOpaque = false
            isFocusable = false
        }
        overlayContainerRef = overlay

        // 顶部固定高度的独立面板（北部）
        val fixedStripHeight = JBUI.scale(24)
        val topStrip: JPanel = object : JPanel(BorderLayout()) {
            init {
                isOpaque = false
                isFocusable = false
                border = BorderFactory.createEmptyBorder(0, 0, 0, JBUI.scale(12))
            }

            // The preferred width still comes from the children, but the height is pinned so the
            // strip does not grow with the buttons.
            override fun getPreferredSize(): Dimension {
                val pref = super.getPreferredSize()
                return Dimension(pref.width, fixedStripHeight)
            }

            override fun getMinimumSize(): Dimension = Dimension(0, fixedStripHeight)
            override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, fixedStripHeight)
        }
        // 将右侧悬浮按钮容器放置在 topStrip 的 EAST
        topStrip.add(hoverContainer, BorderLayout.EAST)
        topStripRef = topStrip
        overlay.add(topStrip, BorderLayout.NORTH)

        // 主内容放在覆盖容器中部
        mainContentContainer?.let {
            // Not null here because buildBubbleContainer always runs before this method for QUERY
            // messages.
            overlay.add(it, BorderLayout.CENTER)
        }
        // Registers the listener on the overlay, the top strip, the hover buttons and every
        // content component beneath them.
        attachHoverListenerRecursively(overlay)

        // 按钮自身也绑定悬停监听器
        hoverPanel.addMouseListener(hoverShowHideListener)

        // 装配到消息区
        add(overlay, BorderLayout.CENTER)
    }

    /**
     * 更新消息工具栏的动作项
     * 根据消息类型和当前模式动态计算并更新工具栏动作
     */
    fun updateToolbarActions() {
        // runInEdt executes immediately when already on the event thread and otherwise queues the
        // block.
        runInEdt {
            // 根据消息类型计算工具栏动作项：RESPONSE 显示工具栏；QUERY/WELCOME 不显示
            val computedActions = when (message.type) {
                CopilotAgentMessageType.QUERY, CopilotAgentMessageType.WELCOME -> emptyList()
                // Copies the list, so later changes to toolbarActions do not reach the toolbar
                // already shown.
                CopilotAgentMessageType.RESPONSE -> toolbarActions.toList()
            }
            replaceToolbarActions(computedActions)
            // 右上角浮动按钮仅显示 Restore 按钮
            if (message.type == CopilotAgentMessageType.QUERY) {
                // 仅当存在可恢复快照时显示 Restore 按钮
                if (message.hasRestorableWorkingSet){
                    // Without a restorable working set, this branch is skipped and the hover panel
                    // keeps the buttons it was built with.
                    val floating = listOf(RestoreAction(message, this))
                    hoverPanelRef?.replaceToolbarActions(floating)
                    normalizeHoverButtonInsets(hoverPanelRef)
                    // Replaced actions produce new button components, which lack the hover
                    // listener until it is attached here.
                    hoverPanelRef?.components?.forEach { attachHoverListenerRecursively(it) }
                }
            }
        }
    }

    /**
     * 更新消息工具栏的模型信息
     * 仅当模型名称与倍率均不为空时展示 "name · xX"，否则不展示。
     * @param modelInformation 消息工具栏的模型信息
     */
    fun updateModelInformation(modelInformation: ModelInformation?) {
        // For example, name "GPT" with multiplier "1" gives "GPT · 1x"; a null or blank value in
        // either field gives null, and nothing is shown.
        val displayText = when {
            modelInformation == null -> null
            modelInformation.modelName.isNullOrBlank() -> null
            modelInformation.modelBillingMultiplier.isNullOrBlank() -> null
            else -> "${modelInformation.modelName} · ${modelInformation.modelBillingMultiplier}x"
        }
        replaceModelInformation(displayText)
    }

    /**
     * 标准化悬停面板按钮间距：统一控制按钮间左边距（默认0）。
     */
    private fun normalizeHoverButtonInsets(panel: ActionButtonsPanel?) {
        val p = panel ?: return
        val actionButtons = p.components.filterIsInstance<ActionButton>()
        // Because left is fixed at 0, every button, first or not, ends up with an all-zero empty
        // border.
        val left = 0
        actionButtons.forEachIndexed { index, btn ->
            val l = if (index == 0) 0 else JBUI.scale(left)
            btn.border = BorderFactory.createEmptyBorder(0, l, 0, 0)
        }
        p.revalidate()
        p.repaint()
    }

    /**
     * 渲染用户消息上下文信息
     * @param userMessageContext 用户消息上下文
     */
    fun renderUserMessageContext(userMessageContext: MessageContent.UserMessageContext?) {
        // Tracks whether anything was removed or added, so layout and repaint run only when the
        // view actually changed.
        var uiChanged = false

        // 先移除旧渲染
        contextComponent?.let {
            // Outside QUERY messages, mainContentContainer is null, so nothing is removed here and
            // nothing is added below.
            mainContentContainer?.remove(it)
            contextComponent = null
            uiChanged = true
        }

        // 需要显示时解析 renderer
        if (userMessageContext != null) {
            val renderer = contentRendererFactory.getRenderer(userMessageContext)
            // No context view is added when the factory has no renderer for this context or the
            // renderer returns null.
            val comp = renderer?.render(userMessageContext)
            if (comp != null) {
                // 作为 South 组件加入主容器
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

    // === Diff渲染控制方法 ===

    /**
     * 显示代码编辑区域
     */
    fun showCode() {
        // 恢复代码块显示
        CodeBlockVisibilityHelper.setCodeBlocksVisibility(getMessageContentPanel(), true)

        // Also serves as DiffManager's code-click callback, restoring code blocks and hiding the
        // diff panel.
        diffManager.setDiffPanelVisibility(false)
        revalidate()
        repaint()
    }

    /**
     * 显示diff面板
     */
    fun showDiff() {
        // Without a diff, the code blocks stay visible rather than leaving an empty area.
        if (!diffManager.hasDiff()) return

        // 隐藏代码块
        CodeBlockVisibilityHelper.setCodeBlocksVisibility(getMessageContentPanel(), false)

        diffManager.setDiffPanelVisibility(true)
        revalidate()
        repaint()
    }

    /**
     * 初始化diff面板（供外部调用）
     */
    fun initializeDiff(diffComponent: DiffPanelContainer) {
        // Must be called before showDiff can do anything, since showDiff returns early while
        // hasDiff is false.
        diffManager.initializeDiff(diffComponent)
    }

    /**
     * 检查当前消息是否包含diff内容
     */
    fun hasDiff(): Boolean = diffManager.hasDiff()

    /**
     * 检查是否正在显示diff
     */
    fun isShowingDiff(): Boolean = diffManager.isShowingDiff()

}
