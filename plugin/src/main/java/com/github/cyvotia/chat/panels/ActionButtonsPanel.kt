/*
 * Lays out action buttons, built from AnActions by actionButton, in a centred row with no gaps.
 * The buttons can be refreshed in place or all replaced at once.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import javax.swing.JPanel

class ActionButtonsPanel(actions: List<AnAction> = ArrayList()) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    init {
        actions.forEach {
            addAction(it)
        }
    }

    fun addAction(action: AnAction) {
        val button = actionButton(action)
        // Enabled explicitly as it is added.
        button.isEnabled = true
        add(button)
    }

    /** Refreshes the presentation of every button. */
    fun update() {
        // Only ActionButton children are refreshed; other components are skipped.
        components.filterIsInstance<ActionButton>().forEach { it.update() }
    }

    fun replaceToolbarActions(actions: List<AnAction>) {
        // Removes every child, not only buttons, before rebuilding; revalidate and repaint then
        // redraw a panel that may already be on screen.
        removeAll()
        actions.forEach { addAction(it) }
        revalidate()
        repaint()
    }
}
