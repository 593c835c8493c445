/*
 * Shows a centered row of buttons, one per action, built from the constructor list and extendable
 * later through addAction.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.AnAction

import java.awt.FlowLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

class ActionButtonsPanel(actions: List<AnAction> = mutableListOf()) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    init {
        actions.forEach {
            addAction(it)
        }
    }

    fun addAction(action: AnAction) {
        val button = actionButton(action).apply {
            isEnabled = true
            // The layout has no gaps, so this 4-pixel left inset is the only spacing between
            // buttons.
            border = BorderFactory.createEmptyBorder(0, 4, 0, 0)
        }
        add(button)
    }
}
