/*
 * Builds a small, initially hidden overlay of action buttons for one code block in a chat message.
 * The constructor creates a copy action and an insert-at-caret action, wraps each in a button, and
 * puts the buttons in a right-aligned inner panel. One shared mouse listener is attached to that
 * inner panel and its children. The same two actions are also registered, through ActionManager,
 * as a group under the given id. addButton puts extra buttons in front of the existing ones.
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
import javax.swing.BorderFactory
import javax.swing.JPanel

class CodeBlockControlPanel(
    chatMessage: ChatMessage,
    codeBlockIndex: Int,
    actionGroupId: String,
    codeBlock: CodeBlock,
    conversationService: ConversationService? = null,
    private val log: Logger = GitHubLogger(CodeBlockControlPanel::class.java)
) : JPanel(GridBagLayout()) {

    // region Fields / UI components

    private val copyAction = CopyCodeBlockAction(codeBlockIndex, chatMessage, codeBlock, conversationService)

    private val copyActionButton = actionButton(copyAction)
    private val insertCodeBlockAtCaretAction =
        InsertCodeBlockAtCaretAction(codeBlockIndex, chatMessage, codeBlock, conversationService)

    /**
     * Declared without an initializer and assigned once in init, after the action it wraps has
     * been built.
     */
    private val insertCodeBlockAtCaretActionButton: ActionButton

    private val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0))

    // Keeps the control panel shown while the pointer is over its buttons
    internal val mouseListener = object : MouseAdapter() {
        // Only pointer entry is handled, and it only ever shows the panel; nothing in this class
        // hides it again.
        override fun mouseEntered(e: MouseEvent) {
            isVisible = true
        }
    }

    // endregion

    // region Constructor

    init {
        isOpaque = false
        // The panel starts disabled and invisible, so it shows only once isVisible is set
        // elsewhere or the pointer enters one of its buttons.
        isEnabled = false
        isVisible = false

        border = RoundLineBorder(
            Style.Colors.CodeBlock.ControlPanel.backGround,
            5,
            true,
            5
        )

        insertCodeBlockAtCaretActionButton = actionButton(insertCodeBlockAtCaretAction)
        buttonPanel.background = Style.Colors.CodeBlock.ControlPanel.backGround

        copyActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)  // right 4 px
        buttonPanel.add(copyActionButton)
        buttonPanel.add(insertCodeBlockAtCaretActionButton)

        buttonPanel.addMouseListener(mouseListener)
        // Swing sends mouse events to the deepest component under the pointer, so the children
        // need the listener too, or entering a button would not count.
        inAllChildren(
            buttonPanel
        ) { it.addMouseListener(mouseListener) }

        val constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.BOTH
            anchor = GridBagConstraints.NORTHEAST
        }

        add(buttonPanel, constraints)
        // Fixed after buttonPanel is added, so it covers the two initial buttons only; buttons
        // added later through addButton do not update it.
        maximumSize = preferredSize

        // Replace the existing actions with the new ones
        val am = ActionManager.getInstance()
        // Whatever was registered under actionGroupId is overwritten, so the last panel built with
        // a given id decides which actions that group holds.
        am.replaceAction(
            actionGroupId,
            DefaultActionGroup(copyAction, insertCodeBlockAtCaretAction)
        )
    }

    // endregion

    // region Public API

    fun addButton(button: ActionButton) {
        // The new button also gets the hover listener, and index 0 puts it leftmost, ahead of the
        // copy button.
        button.addMouseListener(mouseListener)
        buttonPanel.add(button, 0)
    }

    // endregion
}
