/*
 * Extension attaching a selection callback to a combo box that returns it for chaining.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.ui.ComboBox
import java.awt.event.ItemEvent

fun <T> ComboBox<T>.onChange(onChange: (comboBox: ComboBox<T>) -> Unit): ComboBox<T> {
    this.addItemListener {
        // Skips deselection events, so each change calls back once.
        if (it.stateChange == ItemEvent.SELECTED) {
            onChange(this)
        }
    }

    return this
}
