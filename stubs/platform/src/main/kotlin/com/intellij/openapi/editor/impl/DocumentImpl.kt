package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's DocumentImpl: a plain text buffer (StringBuilder) with listeners, not the real platform.
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.event.DocumentEventImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

open class DocumentImpl @JvmOverloads constructor(initialText: CharSequence = "") : UserDataHolderBase(), Document {
    private val buffer = StringBuilder(normalize(initialText))
    private var lineStarts: IntArray? = null
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    private val markers = CopyOnWriteArrayList<WeakReference<RangeMarkerImpl>>()
    private var readOnly = false
    private var stamp = nextStamp()

    override val text: String get() = synchronized(buffer) { buffer.toString() }
    override val charsSequence: CharSequence get() = text
    override val textLength: Int get() = synchronized(buffer) { buffer.length }
    override val modificationStamp: Long get() = stamp
    override val isWritable: Boolean get() = !readOnly
    override fun setReadOnly(isReadOnly: Boolean) { readOnly = isReadOnly }

    /** Host: sets the stamp (e.g. to the file's stamp after loading or saving). */
    fun setModificationStamp(value: Long) { stamp = value }

    private fun starts(): IntArray = synchronized(buffer) {
        lineStarts ?: run {
            val list = ArrayList<Int>(); list += 0
            for (i in buffer.indices) if (buffer[i] == '\n') list += i + 1
            list.toIntArray().also { lineStarts = it }
        }
    }

    override val lineCount: Int get() = if (textLength == 0) 1 else starts().size
    override fun getLineNumber(offset: Int): Int {
        require(offset in 0..textLength) { "Wrong offset: $offset; length: $textLength" }
        val s = starts()
        var idx = java.util.Arrays.binarySearch(s, offset)
        if (idx < 0) idx = -idx - 2
        return idx.coerceIn(0, s.size - 1)
    }
    override fun getLineStartOffset(line: Int): Int {
        if (line == 0) return 0
        val s = starts(); require(line in s.indices) { "Wrong line: $line; count: ${s.size}" }
        return s[line]
    }
    override fun getLineEndOffset(line: Int): Int {
        val s = starts(); if (textLength == 0 && line == 0) return 0
        require(line in s.indices) { "Wrong line: $line; count: ${s.size}" }
        return if (line + 1 < s.size) s[line + 1] - 1 else textLength
    }

    override fun insertString(offset: Int, s: CharSequence) = replace(offset, offset, s, false)
    override fun deleteString(startOffset: Int, endOffset: Int) = replace(startOffset, endOffset, "", false)
    override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) = replace(startOffset, endOffset, s, false)
    override fun setText(text: CharSequence) = replace(0, textLength, text, true)

    /**
     * Edits need no write action and may come from any thread here; the platform's document
     * requires a write action.
     */
    private fun replace(start: Int, end: Int, s: CharSequence, whole: Boolean) {
        // The platform throws ReadOnlyModificationException in this case instead of
        // IllegalStateException.
        if (readOnly) throw IllegalStateException("Document is read-only")
        val newText = normalize(s)
        val length = textLength
        require(start in 0..end && end <= length) { "Wrong range: $start..$end; length: $length" }
        val oldText = synchronized(buffer) { buffer.substring(start, end) }
        if (oldText == newText && !whole) return
        val event = DocumentEventImpl(this, start, oldText, newText, stamp, whole)
        for (l in listeners) fire { l.beforeDocumentChange(event) }
        synchronized(buffer) {
            buffer.replace(start, end, newText)
            lineStarts = null
        }
        stamp = nextStamp()
        updateMarkers(start, end, newText.length)
        for (l in listeners) fire { l.documentChanged(event) }
    }

    private inline fun fire(block: () -> Unit) {
        try { block() } catch (e: Throwable) {
            if (e is com.intellij.openapi.progress.ProcessCanceledException) throw e
            com.intellij.openapi.diagnostic.Logger.getInstance(DocumentImpl::class.java).error(e)
        }
    }

    private fun updateMarkers(start: Int, end: Int, newLength: Int) {
        val delta = newLength - (end - start)
        for (ref in markers) {
            val m = ref.get()
            if (m == null || !m.isValid) { markers.remove(ref); continue }
            m.onChange(start, end, delta)
        }
    }

    override fun addDocumentListener(listener: DocumentListener) { listeners += listener }
    override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners -= listener } })
    }
    override fun removeDocumentListener(listener: DocumentListener) { listeners -= listener }

    /**
     * surviveOnExternalChange is ignored here; the platform uses it to keep markers valid across
     * external file changes.
     */
    override fun createRangeMarker(startOffset: Int, endOffset: Int, surviveOnExternalChange: Boolean): RangeMarker =
        RangeMarkerImpl(this, startOffset, endOffset).also { markers += WeakReference(it) }

    override fun toString(): String = "DocumentImpl[${textLength} chars]"

    /** A range that follows the edits of its document. */
    class RangeMarkerImpl(override val document: Document, private var start: Int, private var end: Int) : UserDataHolderBase(), RangeMarker {
        private var valid = true
        override val startOffset: Int get() = start
        override val endOffset: Int get() = end
        override val isValid: Boolean get() = valid
        override var isGreedyToLeft: Boolean = false
        override var isGreedyToRight: Boolean = false
        override fun dispose() { valid = false }

        internal fun onChange(cStart: Int, cEnd: Int, delta: Int) {
            when {
                cEnd < start || (cEnd == start && !(isGreedyToLeft && cStart == cEnd)) -> { start += delta; end += delta }
                // an empty range at the start of a replaced text stays there, as the platform's does (only one inside it is lost)
                cStart > end || (cStart == end && (!isGreedyToRight || (start == end && cEnd > cStart))) -> {}
                cStart <= start && cEnd >= end && cStart != cEnd -> {
                    if (cStart == start && cEnd == end) { end = start + (end - start + delta).coerceAtLeast(0) }
                    else valid = false
                }
                else -> { end = (end + delta).coerceAtLeast(start) }
            }
        }
        override fun toString(): String = "RangeMarker($start,$end)"
    }

    companion object {
        private val counter = AtomicLong(System.currentTimeMillis())
        private fun nextStamp(): Long = counter.incrementAndGet()
        /**
         * Carriage returns become line feeds here, so "a\r\nb" and "a\rb" both store "a\nb"; the
         * platform's document rejects a carriage return unless set to accept it.
         */
        private fun normalize(s: CharSequence): String {
            val str = s.toString()
            return if (str.indexOf('\r') < 0) str else str.replace("\r\n", "\n").replace('\r', '\n')
        }
    }
}
