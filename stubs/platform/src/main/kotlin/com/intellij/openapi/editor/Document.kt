package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's Document: a plain host implementation, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
    val text: String
    fun getText(range: TextRange): String = text.substring(range.startOffset, range.endOffset)
    val charsSequence: CharSequence
    val immutableCharSequence: CharSequence get() = text
    val textLength: Int
    val lineCount: Int
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun getLineSeparatorLength(line: Int): Int = if (line < lineCount - 1) 1 else 0
    fun insertString(offset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun setText(text: CharSequence)
    val isWritable: Boolean
    fun setReadOnly(isReadOnly: Boolean)
    val modificationStamp: Long
    fun addDocumentListener(listener: DocumentListener)
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun removeDocumentListener(listener: DocumentListener)
    fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = createRangeMarker(startOffset, endOffset, false)
    fun createRangeMarker(startOffset: Int, endOffset: Int, surviveOnExternalChange: Boolean): RangeMarker
    fun createRangeMarker(range: TextRange): RangeMarker = createRangeMarker(range.startOffset, range.endOffset)
    /**
     * Guarded blocks here are plain range markers that stop no edits, whereas the platform rejects
     * changes inside them.
     */
    fun createGuardedBlock(startOffset: Int, endOffset: Int): RangeMarker = createRangeMarker(startOffset, endOffset)
    /**
     * Ignored here, while the platform trims old text to this size.
     */
    fun setCyclicBufferSize(bufferSize: Int) {}
    val isInBulkUpdate: Boolean get() = false
}
