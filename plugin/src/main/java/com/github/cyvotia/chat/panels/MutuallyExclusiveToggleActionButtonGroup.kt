package com.github.cyvotia.chat.panels

import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * Keeps at most one of the given actions selected. onNoSelection runs when a deselection leaves
 * none of them selected; selected starts selected.
 */
class MutuallyExclusiveToggleActionButtonGroup(
    actions: List<MutuallyExclusiveToggleAction>,
    onNoSelection: () -> Unit = {},
    selected: MutuallyExclusiveToggleAction? = null,
) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    private val actionToButton = mutableMapOf<MutuallyExclusiveToggleAction, ActionButton>()

    init {
        actions.forEach { action ->
            val button = action.actionButton()
            actionToButton[action] = button
            button.isEnabled = true
            add(button)
        }
        // Listeners are attached only after every button is mapped, so the lookup in the listener
        // always finds a button.
        actionToButton.keys.forEach { action ->
            // selecting one action deselects every other selected action
            action.addSelectedListener {
                actionToButton.keys.filter { it != action }.forEach {
                    if (it.isSelected(this)) {
                        // The other action is turned off through its button, so its own deselected
                        // listener also runs.
                        actionToButton[it]!!.click()
                    }
                }
            }
            action.addDeselectedListener {
                // Switching from one action to another does not trigger onNoSelection, because the
                // newly selected one still counts.
                val otherActionsAreSelected = actionToButton.keys.any { it.isSelected() }
                if (!otherActionsAreSelected) {
                    onNoSelection()
                }
            }
        }
        // A shown-again message starts with its stored choice; nothing is sent for it.
        selected?.setSelected(true)
    }
}
