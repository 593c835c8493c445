/*
 * Lays out one button per toggle action in a centered, gapless row and wires the actions so that
 * selecting one turns the others off. Each action's listeners look up the other actions' buttons
 * in the shared map, and the optional callback fires when a deselection leaves no action selected.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.impl.ActionButton

import java.awt.FlowLayout

import javax.swing.JPanel

class MutuallyExclusiveToggleActionButtonGroup(
    actions: List<MutuallyExclusiveToggleAction>,
    onNoSelection: () -> Unit = {},
    selectedAction: MutuallyExclusiveToggleAction? = null
) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {

    private val actionToButton = mutableMapOf<MutuallyExclusiveToggleAction, ActionButton>()

    init {
        actions.forEach {
            val button = actionButton(it).apply {
                isEnabled = true
            }
            actionToButton[it] = button
            add(button)
        }

        actionToButton.keys.forEach { action ->
            action.addSelectedListener { actionEvent ->
                val filteredActions = actionToButton.keys.filter { it != action }
                filteredActions
                    .forEach {
                        // Another action that is still selected is turned off by clicking its own
                        // button, the same path a user click takes.
                        if (it.isSelected(actionEvent)) {
                            actionToButton[it]!!.click()
                        }
                    }
            }
            action.addDeselectedListener { toggle ->
                val otherActionsAreSelected = actionToButton.keys.any { it.isSelected() }
                if (!otherActionsAreSelected) {
                    onNoSelection()
                }
            }
        }

        // The initial selection is applied only after every listener is registered.
        selectedAction?.setSelected(true)
    }
}
