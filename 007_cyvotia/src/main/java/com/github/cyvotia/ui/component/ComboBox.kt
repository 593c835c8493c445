/*
 * Adds a chainable hook to a combo box that runs only when an item becomes selected, so
 * deselections are ignored.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.ui.ComboBox

import java.awt.event.ItemEvent

fun <T> ComboBox<T>.onChange(onChange: (ComboBox<T>) -> Unit): ComboBox<T> {
    this.addItemListener {
        if (it.stateChange == ItemEvent.SELECTED) {
            onChange(this)
        }
    }
    return this
}
