package com.github.cyvotia.chat.panels

import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.AnAction
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * Zero gaps, so the buttons sit flush in one centred row.
 */
class ActionButtonsPanel(actions: List<AnAction> = ArrayList()) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    init {
        actions.forEach {
            val button = actionButton(it)
            // Enabled at creation regardless of the action's own state.
            button.isEnabled = true
            add(button)
        }
    }
}
