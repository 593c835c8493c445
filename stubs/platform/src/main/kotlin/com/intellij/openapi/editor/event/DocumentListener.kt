package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's DocumentListener: a plain host implementation, not the real platform.
import java.util.EventListener

interface DocumentListener : EventListener {
    fun beforeDocumentChange(event: DocumentEvent) {}
    fun documentChanged(event: DocumentEvent) {}
    fun bulkUpdateStarting(document: com.intellij.openapi.editor.Document) {}
    fun bulkUpdateFinished(document: com.intellij.openapi.editor.Document) {}
}
