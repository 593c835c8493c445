/*
 * Builds a strip with copy and insert-at-caret buttons for one code block, shown only while
 * hovered. Both actions are built from the same message, block index, block and optional
 * conversation service. They are wrapped in action buttons and set right-aligned in an inner
 * panel. One mouse listener goes on the panel and on each child present at construction; it shows
 * the strip on enter and hides it on exit. The same two actions are also registered as an action
 * group under the given id.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.message.codeblock.CodeBlock
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

class CodeBlockControlPanel(
    chatMessage: ChatMessage,
    codeBlockIndex: Int,
    actionGroupId: String,
    codeBlock: CodeBlock,
    conversationService: ConversationService? = null,
    private val log: Logger = GitHubLogger(CodeBlockControlPanel::class.java),
) : JPanel(GridBagLayout()) {

    /**
     * The copy and insert actions get identical arguments, so both work on the same block of the
     * same message.
     */
    private val copyAction: CopyCodeBlockAction =
        CopyCodeBlockAction(codeBlockIndex, chatMessage, codeBlock, conversationService)
    private val copyActionButton: ActionButton = actionButton(copyAction)
    private val insertCodeBlockAtCaretAction: InsertCodeBlockAtCaretAction =
        InsertCodeBlockAtCaretAction(codeBlockIndex, chatMessage, codeBlock, conversationService)
    private val insertCodeBlockAtCaretActionButton: ActionButton =
        actionButton(insertCodeBlockAtCaretAction)

    // Shows the panel while the mouse hovers over it or any of its children
    private val mouseListener = object : MouseAdapter() {
        override fun mouseExited(e: MouseEvent?) {
            this@CodeBlockControlPanel.isVisible = false
            super.mouseExited(e)
        }

        override fun mouseEntered(e: MouseEvent?) {
            this@CodeBlockControlPanel.isVisible = true
            super.mouseEntered(e)
        }
    }

    init {
        isOpaque = false
        isEnabled = false
        isVisible = false
        border = RoundLineBorder(
            Style.Colors.CodeBlock.ControlPanel.BackGround,
            5, true, 5
        )
        // Right alignment with zero gaps keeps the buttons flush against the right edge, on the
        // same colour as the border.
        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).also { panel ->
            panel.background = Style.Colors.CodeBlock.ControlPanel.BackGround
            panel.add(this.copyActionButton)
            panel.add(this.insertCodeBlockAtCaretActionButton)
        }
        this.add(buttonPanel, GridBagConstraints().also { constraints ->
            constraints.gridx = 0
            constraints.gridy = 0
            constraints.fill = GridBagConstraints.BOTH
            constraints.anchor = GridBagConstraints.NORTHEAST
        })
        // This is taken after the button panel is added, so the cap matches the buttons' combined
        // preferred size.
        this.maximumSize = preferredSize
        this.addMouseListener(mouseListener)
        // Buttons receive their own mouse events, so listening on them lets entering a button show
        // the strip again after the panel's exit event hid it. Only children present at this point
        // get the listener.
        this.inAllChildren { it.addMouseListener(mouseListener) }
        // This replaces any group already registered under this id, so a later panel built with
        // the same id takes it over.
        ActionManager.getInstance().replaceAction(
            actionGroupId, DefaultActionGroup(
                copyAction, insertCodeBlockAtCaretAction
            )
        )
    }
}
