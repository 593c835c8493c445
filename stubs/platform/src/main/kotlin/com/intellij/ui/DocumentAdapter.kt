// Stand-in for the IntelliJ Platform's DocumentAdapter: a plain host implementation, not the real platform.
package com.intellij.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A Swing DocumentListener that funnels insert/remove/change into [textChanged]. */
abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)
    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}
