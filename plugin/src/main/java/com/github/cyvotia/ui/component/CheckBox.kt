/*
 * Extension attaching a checkbox state callback that returns the checkbox for chaining.
 */
package com.github.cyvotia.ui.component

import com.intellij.ui.components.JBCheckBox
import java.awt.event.ItemEvent

fun JBCheckBox.onChange(onChange: (JBCheckBox) -> Unit): JBCheckBox {
    this.addItemListener {
        // Every item event carries this id, so the callback fires on both checking and unchecking.
        if (it.id == ItemEvent.ITEM_STATE_CHANGED) {
            onChange(it.item as JBCheckBox)
        }
    }

    return this
}
