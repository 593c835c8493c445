/*
 * Adds a chainable hook to a check box that runs on every state change, both checking and
 * unchecking.
 */
package com.github.cyvotia.ui.component

import com.intellij.ui.components.JBCheckBox

import java.awt.event.ItemEvent

fun JBCheckBox.onChange(onChange: (JBCheckBox) -> Unit): JBCheckBox {
    this.addItemListener {
        if (it.id == ItemEvent.ITEM_STATE_CHANGED) {
            onChange(it.item as JBCheckBox)
        }
    }
    return this
}
