/*
 * Builds a combo box for picking a chat mode, filling its model from a list of modes with state
 * and ending it with an action link item. populateModel clears and refills the model in a fixed
 * group order, with a separator above the first item of each later group (the link is left out when
 * none is given). The constructor fills it
 * once, and updateChatModes refills it later while keeping the chosen mode where possible.
 * Preferred width follows only the selected mode's name, so any selection change triggers a
 * relayout.
 */
package com.github.cyvotia.agent.chatMode.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.chatMode.ChatModeWithState
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.util.getWidth
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.FontMetrics
import javax.swing.plaf.basic.BasicArrowButton

class ChatModeComboBox(
    chatModesWithState: List<ChatModeWithState>,
    actionLink: ActionLink?
) : ComboBox<ChatModeItem>() {

    init {
        isOpaque = false
        maximumRowCount = 30
        model = ChatModeComboBoxModel()
        // The setter, not JComboBox's protected `renderer` field, so the open list takes the renderer too.
        setRenderer(ChatModeComboBoxRenderer())
        populateModel(chatModesWithState, actionLink)

        // Width depends on the selected name, so the layout must be redone on every selection
        // change.
        addItemListener {
            revalidate()
            repaint()
        }

        // Uses the IntelliJ popup rather than the plain Swing one.
        setSwingPopup(false)
    }

    private fun populateModel(chatModesWithState: List<ChatModeWithState>, actionLink: ActionLink?) {
        val comboBoxModel = model as ChatModeComboBoxModel
        // Clearing first makes repeated calls rebuild the list instead of appending to it.
        comboBoxModel.removeAllElements()

        // Group order in the model is enabled built-in modes, enabled custom modes, disabled
        // modes, then the action.
        val enabledModes = chatModesWithState.filter { it.isEnabled }
        val disabledModes = chatModesWithState.filter { it.isDisabled }

        val builtInModes = enabledModes.filter { it.mode.isBuiltIn }
        val customModes = enabledModes.filter { !it.mode.isBuiltIn }

        // Built-in modes (no separator above)
        if (builtInModes.isNotEmpty()) {
            for (modeWithState in builtInModes) {
                comboBoxModel.addElement(ChatModeItem.Mode(modeWithState.mode))
            }
        }

        // Custom enabled modes (separator above the first one)
        if (customModes.isNotEmpty()) {
            customModes.forEachIndexed { index, modeWithState ->
                val separator = if (index == 0) ListSeparator() else null
                comboBoxModel.addElement(ChatModeItem.Mode(modeWithState.mode, separator))
            }
        }

        // Disabled modes (with an organization-managed separator above the first one)
        if (disabledModes.isNotEmpty()) {
            val separatorText = CopilotBundle.get("copilot.chatMode.managedByOrganization")
            // Only the first disabled item carries the text separator, so the heading appears once
            // above the whole group.
            disabledModes.forEachIndexed { index, modeWithState ->
                val separator = if (index == 0) ListSeparator(separatorText) else null
                comboBoxModel.addElement(ChatModeItem.Mode(modeWithState.mode, separator, isDisabled = true))
            }
        }

        // Action at bottom
        val isDisabled = disabledModes.any { it.mode.isAgentKind }
        if (actionLink != null) comboBoxModel.addElement(ChatModeItem.Action(actionLink, ListSeparator(), isDisabled = isDisabled))
    }

    override fun getPreferredSize(): Dimension {
        // An action item or no selection falls back to the default size.
        val mode = selectedItem as? ChatModeItem.Mode ?: return super.getPreferredSize()

        val preferredSize = super.getPreferredSize()

        val fm: FontMetrics = getFontMetrics(font)
        val textWidth = fm.stringWidth(mode.mode.name)
        val referenceCharWidth = fm.charWidth('A')
        val arrowButton = UIUtil.findComponentOfType(this, BasicArrowButton::class.java)

        // Add padding for safety
        val safetyMargin = referenceCharWidth * 2
        // Example: name 80 px, insets 4, arrow 20, 'A' 8 px (margin 16) gives 120 px, with the
        // default height kept.
        val computedWidth = textWidth +
                insets.getWidth() +
                (arrowButton?.preferredSize?.width ?: 0) +
                safetyMargin

        return Dimension(computedWidth, preferredSize.height)
    }

    fun updateChatModes(
        chatModesWithState: List<ChatModeWithState>,
        actionLink: ActionLink?
    ) {
        // The id is read before repopulating, because populateModel removes every element,
        // including the selected one.
        val currentItem = selectedItem as? ChatModeItem.Mode
        val currentSelection = currentItem?.mode?.id

        populateModel(chatModesWithState, actionLink)

        if (currentSelection != null) {
            for (i in 0 until model.size) {
                val item = model.getElementAt(i)
                // Selection is restored only onto an enabled item with the same id; if none
                // matches, no index is set here.
                if (item is ChatModeItem.Mode && item.isDisabled.not() && item.mode.id == currentSelection) {
                    selectedIndex = i
                    break
                }
            }
        }
    }

    /**
     * Picks the first item whose id matches; with no match the selection is left unchanged.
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
