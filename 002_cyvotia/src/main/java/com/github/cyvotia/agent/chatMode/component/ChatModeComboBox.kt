/*
 * Shows the available chat modes in a combo box. Built-in modes come first, custom modes follow
 * under one separator, and an optional action link sits last under its own separator.
 * populateModel rebuilds the list on creation and on updateChatModes, which then restores the
 * earlier selection by mode id. ChatModeComboBoxRenderer draws the separators from each item's
 * hasSeparatorAbove flag. The preferred width follows the selected mode's name.
 */
package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.ActionLink
import com.intellij.ui.util.width
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import javax.swing.plaf.basic.BasicArrowButton

class ChatModeComboBox(
    chatModes: List<ChatMode>,
    actionLink: ActionLink? = null
) : ComboBox<ChatModeItem>() {

    init {
        isOpaque = false
        maximumRowCount = 30
        model = ChatModeComboBoxModel()
        renderer = ChatModeComboBoxRenderer()

        populateModel(chatModes, actionLink)

        // Preferred size depends on the selected item's name, so layout and painting are refreshed
        // after each selection change.
        addItemListener {
            revalidate()
            repaint()
        }

        // The platform popup is used instead of the plain Swing one.
        isSwingPopup = false
    }

    private fun populateModel(chatModes: List<ChatMode>, actionLink: ActionLink?) {
        // The cast relies on the model set in init, so replacing the model elsewhere would make
        // this throw.
        val comboBoxModel = model as ChatModeComboBoxModel
        comboBoxModel.removeAllElements()

        // Both filters keep input order, so [Ask (built-in), Review (custom), Agent (built-in)]
        // becomes Ask, Agent, then Review under a separator.
        val builtInModes = chatModes.filter { it.isBuiltIn }
        val customModes = chatModes.filter { !it.isBuiltIn }

        // Add built-in modes first without separators
        if (builtInModes.isNotEmpty()) {
            builtInModes.forEach { mode ->
                comboBoxModel.addElement(ChatModeItem.Mode(mode, hasSeparatorAbove = false))
            }
        }

        // Add custom modes with a separator before the first custom mode
        if (customModes.isNotEmpty()) {
            customModes.forEachIndexed { index, mode ->
                val needsSeparator = index == 0 // First custom mode gets separator
                comboBoxModel.addElement(ChatModeItem.Mode(mode, hasSeparatorAbove = needsSeparator))
            }
        }

        // Add action link at the very end
        if (actionLink != null) {
            // The action link always gets a separator, even when no modes were added.
            comboBoxModel.addElement(ChatModeItem.Action(actionLink, hasSeparatorAbove = true))
        }
    }

    override fun getPreferredSize(): Dimension {
        // When the action item or nothing is selected, the default combo box size is used.
        val selected = selectedItem as? ChatModeItem.Mode ?: return super.getPreferredSize()
        val preferredSize = super.getPreferredSize()
        // For example, a text width of 50, left and right insets totalling 8 and an arrow button
        // 16 wide give a width of 74.
        val textWidth = getFontMetrics(font).stringWidth(selected.mode.name + "...")
        val arrowButton = UIUtil.findComponentOfType(this, BasicArrowButton::class.java)

        return Dimension(textWidth + insets.width + (arrowButton?.preferredSize?.width ?: 0), preferredSize.height)
    }

    fun updateChatModes(chatModes: List<ChatMode>, actionLink: ActionLink? = null) {
        // The id is read before populateModel clears the model.
        val currentSelection = (selectedItem as? ChatModeItem.Mode)?.mode?.id

        populateModel(chatModes, actionLink)

        // Try to restore the previous selection
        if (currentSelection != null) {
            // The first mode with the same id is selected. If none matches, selectedIndex is not
            // set here.
            for (i in 0 until model.size) {
                val item = model.getElementAt(i)
                if (item is ChatModeItem.Mode && item.mode.id == currentSelection) {
                    selectedIndex = i
                    break
                }
            }
        }
    }

    /**
     * Matching is by id, not by object identity, and nothing changes when no item has that id.
     */
    fun setSelectedMode(mode: ChatMode) {
        for (i in 0 until model.size) {
            val item = model.getElementAt(i)
            if (item is ChatModeItem.Mode && item.mode.id == mode.id) {
                selectedIndex = i
                break
            }
        }
    }
}
