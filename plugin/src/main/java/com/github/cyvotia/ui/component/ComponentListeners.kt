/*
 * Change listeners for plain Swing components: text edits of a text field and toggles of a check
 * box call back with the component.
 */
package com.github.cyvotia.ui.component

import javax.swing.JCheckBox
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/** Calls [onTextChange] after every insert, removal or change of the text. */
fun <T : JTextComponent> T.onTextChange(onTextChange: (T) -> Unit): T {
    val field = this
    document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = onTextChange(field)
        override fun removeUpdate(e: DocumentEvent) = onTextChange(field)
        override fun changedUpdate(e: DocumentEvent) = onTextChange(field)
    })
    return this
}

/** Calls [onChange] whenever the check box is selected or cleared. */
fun <T : JCheckBox> T.onChange(onChange: (T) -> Unit): T {
    val checkBox = this
    addItemListener { onChange(checkBox) }
    return this
}
