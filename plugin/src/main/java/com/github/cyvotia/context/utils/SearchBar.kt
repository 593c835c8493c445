package com.github.cyvotia.context.utils

import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * The search field at the top of the context popup; [placeholder] shows while it is empty.
 */
class SearchBar(placeholder: String) {
    private val field = JBTextField().apply {
        emptyText.text = placeholder
        accessibleContext.accessibleName = placeholder
    }

    val panel: JPanel = JPanel(BorderLayout()).apply {
        border = JBUI.Borders.empty(4)
        add(field, BorderLayout.CENTER)
    }

    /** [listener] gets the field's text after every change. */
    fun setListener(listener: (String) -> Unit) {
        field.document.whenTextChanged { listener(field.text) }
    }

    /** Characters typed while [list] has focus go on into the search; returns the field. */
    fun setupListNavigation(list: JList<*>): JTextField {
        list.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: KeyEvent) {
                if (e.keyChar == KeyEvent.CHAR_UNDEFINED || e.keyChar.isISOControl()) return
                field.requestFocusInWindow()
                field.replaceSelection(e.keyChar.toString())
                e.consume()
            }
        })
        return field
    }

    fun requestFocus() {
        field.requestFocusInWindow()
    }
}
