package com.github.cyvotia.chat.panels

import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * MutuallyExclusiveToggleActionButtonGroup is a JPanel that manages a group of ActionButtons
 * that are mutually exclusive, meaning only one can be selected at a time.
 * This is useful for toggle actions where only one option should be active.
 */
class MutuallyExclusiveToggleActionButtonGroup(
    actions: List<MutuallyExclusiveToggleAction>,
    onNoSelection: () -> Unit = {},
    selectedAction: MutuallyExclusiveToggleAction? = null,
    ) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {

    // The key order follows the list order. A duplicate action keeps one map entry, though both
    // buttons are added.
    private val actionToButton = mutableMapOf<MutuallyExclusiveToggleAction, ActionButton>()

    init {
        actions.forEachIndexed { index, action ->
            val button = actionButton(action)
            actionToButton[action] = button
            button.setEnabled(true)
            // Every button but the first gets a left border, which divides adjacent buttons.
            if (index != 0) {
                button.border = Style.Borders.actionButtonBorderLeft
            }
            add(button)
        }

        // Add listeners to all actions. When an action is selected, deselect all other actions.
        // If an action is deselected, check if all actions are deselected. If so, call the onNoSelection callback.
        actionToButton.keys.forEach { action ->
            action.addSelectedListener { event ->
                actionToButton.keys.filter { it != action } // All other actions
                    .forEach { otherAction ->
                        if (otherAction.isSelected(event)) {
                            // Turns the other action off through its button, so its deselected
                            // listener fires as well. onNoSelection stays silent because this
                            // action is selected.
                            actionToButton[otherAction]!!.click()
                        }
                    }
            }
            action.addDeselectedListener {
                // Only fires once every action is deselected.
                if (actionToButton.keys.none { it.isSelected() }) {
                    onNoSelection()
                }
            }
        }

        // Applied after the listeners are attached, so any listener this triggers is already in
        // place.
        selectedAction?.setSelected(true)
    }

}
