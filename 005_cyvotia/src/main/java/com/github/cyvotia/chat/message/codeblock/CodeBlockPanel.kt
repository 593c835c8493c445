/*
 * Layered panel that shows a chat code block and, once a diff is supplied, lets the user switch
 * between the code and a diff view held in a card layout. The control panel is always built, but
 * it is placed in the popup layer over the cards only when a conversation service is given.
 * setDiffable takes effect only on its first call. It builds the diff component and a diff banner,
 * hands the banner to the container's banner stack, and adds the show-diff and show-code buttons.
 * Both buttons and the banner's toggle call toggleDiffView, which flips the shown card, the
 * buttons' visibility and the banner's view changer together.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.CodeBlockControlPanel
import com.github.cyvotia.chat.message.ScrollPaneDragScroller
import com.github.cyvotia.chat.message.codeblock.diff.CodeBlockDiffComponentFactory
import com.github.cyvotia.chat.message.codeblock.diff.DiffControlsComponent
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.chat.panels.ResizableCardLayoutPanel
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

import java.awt.FlowLayout
import java.awt.event.MouseEvent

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
    conversationService: ConversationService?,
) : JLayeredPane() {

    companion object {
        const val CODE_BLOCK = "codeBlock"
        const val DIFF_VIEW = "diffView"
    }

    /**
     * Id shared by the code block and the control panel. For example, turn id "t1" with index 2
     * gives "t1-2".
     */
    private val controlPanelActionGroupId = chatMessage.turnId + "-" + codeBlockIndex

    /**
     * Shown while the code card is visible. It and showCodeActionButton both call toggleDiffView.
     */
    private val showDiffActionButton: ActionButton = actionButton(
        object : AnAction("Show Diff", "Show the diff of the code block", AllIcons.Actions.Diff) {
            override fun actionPerformed(e: AnActionEvent) {
                toggleDiffView()
            }
        }
    )

    /**
     * Shown only while the diff card is visible.
     */
    private val showCodeActionButton: ActionButton = actionButton(
        object : AnAction("Show Code", "Show the code block", AllIcons.Toolwindows.ToolWindowMessages) {
            override fun actionPerformed(e: AnActionEvent) {
                toggleDiffView()
            }
        }
    )

    val codeBlock = CodeBlock(
        this,
        markdownPartial,
        project,
        codeBlockIndex,
        controlPanelActionGroupId,
        chatMessage,
        conversationService
    )

    val controlPanel = CodeBlockControlPanel(
        chatMessage,
        codeBlockIndex,
        controlPanelActionGroupId,
        codeBlock,
        conversationService
    )
    /**
     * Stays null when no conversation service is given, since the control panel is then never
     * placed.
     */
    private var controlPanelContainer: JPanel? = null

    private var diffComponent: DiffPanelContainer? = null
    private var diffBannerComponent: DiffControlsComponent? = null
    private var diff: CodeDiff? = null

    /**
     * Name of the card currently shown. It starts as CODE_BLOCK, which is also the name the code
     * block is registered under below.
     */
    private var currentDisplayState = CODE_BLOCK
    private val codeBlockDisplayPanel = ResizableCardLayoutPanel().apply {
        isOpaque = false
        add(codeBlock, currentDisplayState)
    }

    init {
        this.isOpaque = false
        // OverlayLayout stacks the children on top of each other, so the control panel floats over
        // the code instead of taking its own space.
        this.layout = OverlayLayout(this)
        conversationService?.let {
            controlPanelContainer = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                isOpaque = false
                add(controlPanel)
                border = Style.Borders.codeBlockControlPanelBorder
            }
            // The popup layer puts the controls above the display panel, which is added to the
            // default layer.
            add(controlPanelContainer, POPUP_LAYER)
        }
        add(codeBlockDisplayPanel)
    }

    /**
     * Returning false tells Swing that children overlap, so painting one of them also repaints
     * what lies beneath it.
     */
    override fun isOptimizedDrawingEnabled(): Boolean {
        return false
    }

    /**
     * True only while no diff has been set.
     */
    val isDiffable: Boolean
        get() = diff == null

    val isNotDiffable: Boolean
        get() = !isDiffable

    fun setDiffable(codeDiff: CodeDiff) {
        // Later diffs are ignored, so the banner and buttons are never added twice.
        if (diff != null) {
            return
        }
        diff = codeDiff
        diffComponent = CodeBlockDiffComponentFactory.createDiffComponent(codeDiff)
        diffBannerComponent = DiffControlsComponent(
            ::applyDiff,
            ::toggleDiffView,
            diffComponent!!.diffPicker
        )
        container.addTopComponent(diffBannerComponent!!)
        // The code card is shown at first, so the toggle offers the preview.
        diffBannerComponent?.updateToggleText("View Preview")
        diffComponent?.let {
            /*
            Show the control panel while the mouse is over the diff view, like on the code block,
            by adding this listener to every child of the diff component
             */
            val diffControlPanelMouseListener = object : ScrollPaneDragScroller(it, null) {
                override fun mouseEntered(e: MouseEvent?) {
                    controlPanel.isVisible = true
                    super.mouseEntered(e)
                }

                override fun mouseExited(e: MouseEvent?) {
                    controlPanel.isVisible = false
                    super.mouseExited(e)
                }
            }
            // Mouse events go to the deepest component under the pointer, so the listener is
            // attached to every descendant, not just the diff component itself.
            it.components.forEach { component ->
                inAllChildren(component as JComponent) {
                    it.addMouseListener(diffControlPanelMouseListener)
                }
            }
            codeBlockDisplayPanel.add(it, DIFF_VIEW)
            controlPanel.addButton(showDiffActionButton)
            // The show-code button starts hidden to match the code card shown initially.
            showCodeActionButton.isVisible = false
            controlPanel.addButton(showCodeActionButton)
        }
    }

    internal fun applyDiff() {
        // Does nothing when no diff has been set.
        diff?.applyDiff()
    }

    internal fun toggleDiffView() {
        // Example: from CODE_BLOCK the state becomes DIFF_VIEW. The show-code button appears, the
        // banner reads "View Code", and its view changer is shown.
        currentDisplayState = if (currentDisplayState == DIFF_VIEW) {
            showDiffActionButton.isVisible = true
            showCodeActionButton.isVisible = false
            CODE_BLOCK
        } else {
            showDiffActionButton.isVisible = false
            showCodeActionButton.isVisible = true
            DIFF_VIEW
        }
        diffBannerComponent?.updateToggleText(if (currentDisplayState == DIFF_VIEW) "View Code" else "View Preview")
        if (currentDisplayState == DIFF_VIEW) {
            diffBannerComponent?.showViewChanger()
        } else {
            diffBannerComponent?.hideViewChanger()
        }
        codeBlockDisplayPanel.showCard(currentDisplayState)
    }
}
