/*
 * Layers a CodeBlock with an optional right-aligned control panel in a JLayeredPane that uses
 * OverlayLayout. Fields are built in order: the action group id first, then the code block, which
 * gets this panel and the id, then the control panel, which gets the code block. The border
 * methods change the borders for the block's place among its neighbours.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.CodeBlockControlPanel
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

import java.awt.FlowLayout

import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout

class CodeBlockPanel(
    markdownPartial: Markdown.MarkdownPartial,
    project: Project = ProjectManager.getInstance().getBestProject(),
    codeBlockIndex: Int,
    chatMessage: ChatMessage,
    conversationService: ConversationService?
) : JLayeredPane() {
    /**
     * For example, turnId "t1" with index 2 gives "t1-2", which both CodeBlock and the control
     * panel use as the action group id.
     */
    val controlPanelActionGroupId = "${chatMessage.turnId}-$codeBlockIndex"

    val codeBlock =
        CodeBlock(this, markdownPartial, project, codeBlockIndex, controlPanelActionGroupId, chatMessage, conversationService)
    val controlPanel = CodeBlockControlPanel(
        chatMessage,
        codeBlockIndex,
        controlPanelActionGroupId,
        codeBlock,
        conversationService
    )
    /**
     * Stays null when there is no conversation service, so the border methods reach it through ?.
     * and then do nothing.
     */
    private var controlPanelContainer: JPanel? = null

    init {
        isOpaque = false
        layout = OverlayLayout(this)

        if (conversationService != null) {
            controlPanelContainer = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).also { panel ->
                panel.isOpaque = false
                panel.add(controlPanel)
                panel.border = Style.Borders.CodeBlockControlPanelBorder
            }
            // POPUP_LAYER sits above the default layer that the code block is added to below, so
            // the controls paint over the code.
            add(controlPanelContainer, POPUP_LAYER)
        }

        add(codeBlock)
    }

    fun noTopBorder() {
        codeBlock.border = Style.Borders.CodeBlockOuterBorderFirst
        controlPanelContainer?.border = Style.Borders.CodeBlockControlPanelBorderWithoutTop
    }

    /**
     * Only the code block's border changes; the control panel keeps its current border.
     */
    fun noBottomBorder() {
        codeBlock.border = Style.Borders.CodeBlockOuterBorderLast
    }

    fun noVerticalBorders() {
        codeBlock.border = Style.Borders.CodeBlockOuterBorderNoVerticals
        controlPanelContainer?.border = Style.Borders.CodeBlockControlPanelBorderWithoutTop
    }

    /**
     * The control container and the code block overlap, so optimized drawing is turned off and
     * repaints paint both.
     */
    override fun isOptimizedDrawingEnabled() = false
}
