// Stand-in for the IntelliJ Platform's SearchTextField: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentListener

/** A search field: a lens icon and a [textEditor] text field. */
open class SearchTextField @JvmOverloads constructor(@Suppress("UNUSED_PARAMETER") historyEnabled: Boolean = true) : JPanel(BorderLayout()) {
    val textEditor: JBTextField = JBTextField()

    init {
        add(JLabel(AllIcons.Actions.Search), BorderLayout.WEST)
        add(textEditor, BorderLayout.CENTER)
        isOpaque = false
    }

    var text: String
        get() = textEditor.text
        set(value) { textEditor.text = value }

    fun addDocumentListener(listener: DocumentListener) = textEditor.document.addDocumentListener(listener)
    fun removeDocumentListener(listener: DocumentListener) = textEditor.document.removeDocumentListener(listener)
    fun selectText() = textEditor.selectAll()

    override fun requestFocusInWindow(): Boolean = textEditor.requestFocusInWindow()
    override fun requestFocus() = textEditor.requestFocus()
}
