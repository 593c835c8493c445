/*
 * Builds a centered row of toolbar-style buttons from IDE actions, using a rating-specific button
 * for a RatingAction and a generic icon button for any other action. A click on any button queues
 * update(), which refreshes every ActionButton child, but only while the panel is on screen.
 * replaceToolbarActions rebuilds the whole row on the event dispatch thread and re-posts itself
 * when it is called from another thread.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.agent.rating.RatingAction
import com.github.cyvotia.agent.rating.RatingActionButton
import com.github.cyvotia.ui.component.IconActionButton
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Panel containing a row of action buttons.
 */
class ActionButtonsPanel(
    actions: List<AnAction> = mutableListOf(),
) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {

    init {
        actions.forEach { addAction(it) }
    }

    fun addAction(action: AnAction) {
        val button = createButton(action).apply {
            this.isEnabled = true
            // The FlowLayout has zero gaps, so this 4px left inset is the only spacing between
            // neighbouring buttons.
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0))
        }

        // Refresh the state of all buttons after one of them is clicked
        button.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent?) {
                // Deferring the refresh lets the current mouse event finish dispatching before the
                // buttons re-read their state.
                SwingUtilities.invokeLater {
                    update()
                }
            }
        })

        add(button)
    }

    private fun createButton(action: AnAction): ActionButton {
        return if (action is RatingAction) {
            RatingActionButton(action)
        } else {
            IconActionButton(action)
        }
    }

    fun update() {
        if (!isShowing) return // Skip the update if the panel is not showing.
        components.filterIsInstance<ActionButton>().forEach { it.update() }
    }

    fun replaceToolbarActions(actions: List<AnAction>) {
        // Swing components must be changed on the event dispatch thread, so a call from another
        // thread is re-queued and returns at once, and the rebuild happens later.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                replaceToolbarActions(actions)
            }
            return
        }

        removeAll()
        actions.forEach { addAction(it) }
        revalidate()
        repaint()
    }
}
