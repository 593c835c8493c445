package com.intellij.openapi.observable.util
// Stand-in for the IntelliJ Platform's listener helpers: tells a listener the new text of a Swing document on each change.

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document

fun Document.whenTextChanged(parentDisposable: Disposable? = null, listener: (String) -> Unit) {
    val documentListener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(getText(0, length))
        override fun removeUpdate(e: DocumentEvent) = listener(getText(0, length))
        override fun changedUpdate(e: DocumentEvent) {}
    }
    addDocumentListener(documentListener)
    parentDisposable?.let { Disposer.register(it, object : Disposable { override fun dispose() = removeDocumentListener(documentListener) }) }
}

/** Tells the listener of each insertion into and removal from the text component's document. */
fun javax.swing.text.JTextComponent.whenTextChanged(parentDisposable: Disposable? = null, listener: (DocumentEvent) -> Unit) {
    val documentListener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(e)
        override fun removeUpdate(e: DocumentEvent) = listener(e)
        override fun changedUpdate(e: DocumentEvent) {}
    }
    document.addDocumentListener(documentListener)
    parentDisposable?.let { Disposer.register(it, object : Disposable { override fun dispose() = document.removeDocumentListener(documentListener) }) }
}
