/*
 * Builds a small hover toolbar of action buttons for a code block and registers its actions as an
 * action group under a per-panel id. It starts hidden and disabled. A shared mouse listener shows
 * it while the pointer is over the buttons and hides it on exit. A focus listener on the last
 * button hides it when that button loses focus. Extra buttons from addButton join at the left and
 * get the same hover behaviour. The registered group id is what an owning editor uses for its
 * context menu.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.message.CopyCodeBlockAction
import com.github.cyvotia.chat.message.InsertCodeBlockAtCaretAction
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.copyCodeBlock
import com.github.cyvotia.lang.agent.insertCodeBlock
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * The random UUID default gives each panel its own action-group id, so replaceAction in init never
 * overwrites another panel's group.
 */
class CodeBlockControlPanel(
    codeBlockIndex: Int,
    code: () -> String,
    val actionGroupId: String = UUID.randomUUID().toString(),
) : JPanel(GridBagLayout()) {
    /**
     * The chat's code block actions: the block's text to the clipboard, or at the caret of the
     * selected editor. The copy or insertion is reported to the agent for the turn of the answer
     * this block is shown in, when the answer has one.
     */
    private val copyAction = CopyCodeBlockAction(codeBlockIndex, ::turnId, code, {
        CopilotAgentProcessService.getInstance().copyCodeBlock(it)
    })
    private val copyActionButton = actionButton(copyAction)
    private val insertCodeBlockAtCaretAction = InsertCodeBlockAtCaretAction(codeBlockIndex, ::turnId, code, {
        CopilotAgentProcessService.getInstance().insertCodeBlock(it)
    })
    private val insertCodeBlockAtCaretActionButton = actionButton(insertCodeBlockAtCaretAction)
    private val insertIntoTerminalAction = emptyAction()
    private val insertIntoTerminalActionButton = actionButton(insertIntoTerminalAction)
    /**
     * Right-aligned with zero gaps, so spacing comes only from the empty borders on each button.
     */
    internal val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0))

    // Keeps the panel shown while the mouse is over its buttons
    private val mouseListener = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent) {
            isVisible = true
        }

        override fun mouseExited(e: MouseEvent) {
            isVisible = false
        }
    }

    init {
        isOpaque = false
        isEnabled = false
        // Hidden until a mouse listener here or in the owning component makes it visible.
        isVisible = false
        border = RoundLineBorder(Style.Colors.CodeBlock.ControlPanel.BackGround, 5, true, 5)
        buttonPanel.background = Style.Colors.CodeBlock.ControlPanel.BackGround
        copyActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        buttonPanel.add(copyActionButton)
        insertCodeBlockAtCaretActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        buttonPanel.add(insertCodeBlockAtCaretActionButton)
        buttonPanel.addMouseListener(mouseListener)
        // Mouse events go to the deepest component under the pointer, so the listener is also
        // attached to every child button, not just the container.
        buttonPanel.inAllChildren { it.addMouseListener(mouseListener) }
        add(buttonPanel, GridBagConstraints().also {
            it.gridx = 0
            it.gridy = 0
            it.fill = GridBagConstraints.BOTH
            it.anchor = GridBagConstraints.NORTHEAST
        })

        // Pins the maximum to the size after the first two buttons are added, which stops layouts
        // from stretching the panel.
        maximumSize = preferredSize
        // Registers the copy and insert actions under actionGroupId, so anything that looks up
        // that id gets this panel's actions.
        ActionManager.getInstance().replaceAction(
            actionGroupId,
            DefaultActionGroup(copyAction, insertCodeBlockAtCaretAction)
        )

        // Hide the panel once focus leaves its last button
        val panel = this
        // Read once at construction, so this is the insert-at-caret button; addButton inserts at
        // index 0, so it stays the last button.
        val lastButton = buttonPanel.getComponent(buttonPanel.componentCount - 1)
        lastButton.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent) {
                panel.isVisible = false
            }
        })
    }

    private fun emptyAction() = object : AnAction() {
        override fun actionPerformed(e: AnActionEvent) {}
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
    }

    // The group stays registered only while the panel is in a component hierarchy.
    override fun addNotify() {
        super.addNotify()
        ActionManager.getInstance().replaceAction(
            actionGroupId,
            DefaultActionGroup(copyAction, insertCodeBlockAtCaretAction)
        )
    }

    override fun removeNotify() {
        ActionManager.getInstance().unregisterAction(actionGroupId)
        super.removeNotify()
    }

    /** The turn of the answer message this panel sits in. */
    private fun turnId(): String? =
        DataManager.getInstance().getDataContext(this).getData(CopilotAgentDataKeys.MESSAGE)?.turnId

    /**
     * Index 0 places the new button at the far left of the right-aligned row. The shared listener
     * keeps the panel visible while hovering it.
     */
    fun addButton(button: ActionButton) {
        button.addMouseListener(mouseListener)
        buttonPanel.add(button, 0)
    }
}
