/*
 * Two separate helpers that share no state. One returns a key listener that moves a list's
 * selection without moving focus and leaves acting on the chosen entry to the onSelect callback.
 * The other installs a wrapping focus policy whose only data is the captured order list.
 */
package com.github.cyvotia.context.utils

import java.awt.Component
import java.awt.Container
import java.awt.FocusTraversalPolicy
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JList

/**
 * Keyboard handling of the context popup: Up/Down move through the list while the search field
 * keeps focus, Enter picks the selected entry, Tab cycles through the popup's components.
 */
object KeyboardNavigator {

    /**
     * Focus never moves to the list, so the adapter works when attached to the search field. Each
     * key it handles is consumed so the field's default handling skips it.
     */
    fun <T> createSearchListNavigationAdapter(
        list: JList<T>,
        searchField: JComponent,
        onSelect: (JList<T>) -> Unit,
    ): KeyAdapter = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            val size = list.model.size
            when (e.keyCode) {
                KeyEvent.VK_DOWN -> if (size > 0) {
                    // With no selection (index -1), Down selects row 0. At the last row the
                    // selection stays: for size 3 and index 2, minOf(3, 2) gives 2.
                    list.selectedIndex = minOf(list.selectedIndex + 1, size - 1)
                    list.ensureIndexIsVisible(list.selectedIndex)
                    e.consume()
                }
                KeyEvent.VK_UP -> if (size > 0) {
                    // With no selection, maxOf(-2, 0) selects the first row, so Up also enters the
                    // list at the top.
                    list.selectedIndex = maxOf(list.selectedIndex - 1, 0)
                    list.ensureIndexIsVisible(list.selectedIndex)
                    e.consume()
                }
                // Enter stays unconsumed when nothing is selected, so other Enter handlers still
                // receive it.
                KeyEvent.VK_ENTER -> if (list.selectedIndex >= 0) {
                    onSelect(list)
                    e.consume()
                }
            }
        }
    }

    /** Tab and Shift+Tab move through [order] within [panel], wrapping at both ends. */
    fun setupFocusTraversal(panel: JComponent, order: List<Component>) {
        panel.isFocusCycleRoot = true
        panel.focusTraversalPolicy = object : FocusTraversalPolicy() {
            private fun step(current: Component?, by: Int): Component {
                val i = order.indexOf(current)
                // A component not in the order counts as index 0. floorMod wraps both ways: for
                // size 3, index 0 and by -1, the result is 2.
                return order[Math.floorMod((if (i < 0) 0 else i) + by, order.size)]
            }

            override fun getComponentAfter(root: Container?, component: Component?) = step(component, 1)
            override fun getComponentBefore(root: Container?, component: Component?) = step(component, -1)
            override fun getFirstComponent(root: Container?) = order.first()
            override fun getLastComponent(root: Container?) = order.last()
            override fun getDefaultComponent(root: Container?) = order.first()
        }
    }
}
