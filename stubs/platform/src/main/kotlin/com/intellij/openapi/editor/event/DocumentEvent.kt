package com.intellij.openapi.editor.event
// Stand-in for the IntelliJ Platform's DocumentEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Document
import java.util.EventObject

abstract class DocumentEvent protected constructor(document: Document) : EventObject(document) {
    open val document: Document get() = getSource() as Document
    abstract val offset: Int
    abstract val oldLength: Int
    abstract val newLength: Int
    abstract val oldFragment: CharSequence
    abstract val newFragment: CharSequence
    abstract val oldTimeStamp: Long
    open val isWholeTextReplaced: Boolean get() = false
    open val moveOffset: Int get() = offset
}
