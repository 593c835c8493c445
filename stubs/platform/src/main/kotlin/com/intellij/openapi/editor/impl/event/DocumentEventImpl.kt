package com.intellij.openapi.editor.impl.event
// Stand-in for the IntelliJ Platform's DocumentEventImpl: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent

class DocumentEventImpl(
    document: Document,
    override val offset: Int,
    override val oldFragment: CharSequence,
    override val newFragment: CharSequence,
    override val oldTimeStamp: Long,
    override val isWholeTextReplaced: Boolean,
) : DocumentEvent(document) {
    override val oldLength: Int get() = oldFragment.length
    override val newLength: Int get() = newFragment.length
    override fun toString(): String = "DocumentEventImpl[offset=$offset, old='$oldFragment', new='$newFragment']"
}
