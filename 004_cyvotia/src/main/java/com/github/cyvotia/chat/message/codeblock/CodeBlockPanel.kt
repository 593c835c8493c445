/*
 * Stacks a CodeBlock and, when a conversation service is given, its control panel in one layered
 * pane so the controls float over the block. Both share one action group id built from the message
 * turn id and the block index. OverlayLayout places every child over the same area. The control
 * panel is always created but is only added when a conversation service exists.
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
    project: Project = getBestProject(ProjectManager.getInstance()),
    codeBlockIndex: Int,
    chatMessage: ChatMessage,
    conversationService: ConversationService?
) : JLayeredPane() {
    /**
     * For turnId "t1" and index 2 this gives "t1-2", tying the block's actions to its control
     * panel.
     */
    val controlPanelActionGroupId = chatMessage.turnId + "-" + codeBlockIndex
    val codeBlock =
        CodeBlock(
            this@CodeBlockPanel,
            markdownPartial,
            project,
            codeBlockIndex,
            controlPanelActionGroupId,
            chatMessage,
            conversationService
        )
    val controlPanel =
        CodeBlockControlPanel(
            chatMessage,
            codeBlockIndex,
            controlPanelActionGroupId,
            codeBlock,
            conversationService,
        )
    /**
     * Stays null when there is no conversation service.
     */
    private var controlPanelContainer: JPanel? = null

    init {
        isOpaque = false
        // OverlayLayout sizes and aligns all children over one another, not side by side.
        layout = OverlayLayout(this)

        if (conversationService != null) {
            // Right-aligned FlowLayout with zero gaps pushes the controls to the right edge at
            // their preferred size.
            controlPanelContainer =
                JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                    isOpaque = false
                    add(controlPanel)
                    border = Style.Borders.codeBlockControlPanelBorder
                }

            // POPUP_LAYER is above the default layer that holds codeBlock, so the controls paint
            // on top of the code.
            add(controlPanelContainer, POPUP_LAYER)
            add(codeBlock)
        } else {
            add(codeBlock)
        }
    }

    // Children overlap, so painting must not assume they don't
    override fun isOptimizedDrawingEnabled(): Boolean = false
}
