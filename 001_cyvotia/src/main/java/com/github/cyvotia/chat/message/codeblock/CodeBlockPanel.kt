/*
 * Lays a chat code block and, when a conversation service exists, a right-aligned control panel
 * over each other in one layered pane, so the controls float on top of the code. Both children get
 * the same action group id, built from the message turn id and the block index. setDiffable builds
 * a diff banner once and hands it to the container on the event thread. enableDiffControls then
 * turns that banner's buttons on.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.codeblock.diff.DiffControlsComponent
import com.github.cyvotia.chat.panels.ResizableCardLayoutPanel
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout

class CodeBlockPanel(
    private val container: CodeBlockContainer,
    markdownPartial: Markdown.MarkdownPartial,
    project: Project = ProjectManager.getInstance().getBestProject(),
    codeBlockIndex: Int,
    chatMessage: ChatMessage,
    conversationService: ConversationService?
) : JLayeredPane() {
    /**
     * For example, turn id "t1" and index 0 give "t1-0", so each block in a message gets its own
     * group.
     */
    private val controlPanelActionGroupId = "${chatMessage.turnId}-$codeBlockIndex"
    val codeBlock = CodeBlock(
        container = this,
        markdownPartial = markdownPartial,
        project = project,
        codeBlockIndex = codeBlockIndex,
        controlPanelActionGroupId = controlPanelActionGroupId,
        chatMessage = chatMessage,
        conversationService = conversationService
    )

    val controlPanel = CodeBlockControlPanel(
        chatMessage = chatMessage,
        codeBlockIndex = codeBlockIndex,
        controlPanelActionGroupId = controlPanelActionGroupId,
        codeBlock = codeBlock,
        conversationService = conversationService
        )

    private var controlPanelContainer: JPanel? = null

    private var diffBannerComponent: DiffControlsComponent? = null
    private var diffable: Boolean = false

    /**
     * Reports the code block's preferred size, so the card panel sizes itself to its one child
     * rather than to its own layout result.
     */
    private val codeBlockDisplayPanel: ResizableCardLayoutPanel = object : ResizableCardLayoutPanel() {
        override fun getPreferredSize(): Dimension {
            return codeBlock.preferredSize
        }
    }

    init {
        codeBlockDisplayPanel.apply {
            isOpaque = false
            add(codeBlock)
        }
        isOpaque = false
        // OverlayLayout gives every child the same area, so the control panel is drawn over the
        // code rather than beside it.
        layout = OverlayLayout(this)

        // Only show the control panel when a conversation service is available
        if (conversationService != null) {
            // FlowLayout(2, 0, 0) is right alignment with no gaps, so the controls sit at the top
            // right corner.
            controlPanelContainer = JPanel(FlowLayout(2, 0, 0)).apply {
                isOpaque = false
                add(controlPanel)
                border = Style.Borders.codeBlockControlPanelBorder
            }
            // POPUP_LAYER is above the default layer that the display panel is added to, which
            // keeps the controls on top.
            add(controlPanelContainer, POPUP_LAYER)
        }

        add(codeBlockDisplayPanel)
    }

    /**
     * The children overlap, so Swing must not assume they don't; returning false makes it repaint
     * the control panel together with the code beneath it.
     */
    override fun isOptimizedDrawingEnabled(): Boolean {
        return false
    }

    /**
     * The diffable flag makes later calls return early, so only the first banner is kept and it is
     * added once; invokeLater runs the container change later on the event thread.
     */
    fun setDiffable(diffAction: ActionButton) {
        if (diffable) return
        diffable = true
        val diffButtons = arrayOf(diffAction)
        diffBannerComponent = DiffControlsComponent(diffButtons)
        ApplicationManager.getApplication().invokeLater {
            container.addTopComponent(diffBannerComponent as JComponent)
        }
    }

    /**
     * Enables every ActionButton in the banner's first child panel, so setDiffable must have built
     * the banner first.
     */
    fun enableDiffControls() {
        (diffBannerComponent?.components?.first() as JPanel).components?.filterIsInstance<ActionButton>()?.forEach {
            it.isEnabled = true
        }
    }
}
