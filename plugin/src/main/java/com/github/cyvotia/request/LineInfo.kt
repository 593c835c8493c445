/*
 * What a completion request needs to know about the line the cursor is on: its text, the parts
 * before and after the cursor, and its indentation.
 */
package com.github.cyvotia.request

import com.intellij.openapi.editor.Document

data class LineInfo(
    val lineNumber: Int,
    val lineStartOffset: Int,
    val lineEndOffset: Int,
    val line: String,
    val columnOffset: Int,
) {
    /** The text of the line before the cursor. */
    val linePrefix: String get() = line.substring(0, columnOffset)

    /** The text of the line after the cursor. */
    val lineSuffix: String get() = line.substring(columnOffset)

    /** True when the line holds only whitespace. */
    val isBlankLine: Boolean get() = line.isBlank()

    /** The whitespace at the start of the line, up to the cursor. */
    val whitespaceBeforeCursor: String get() = linePrefix.takeWhile { it == ' ' || it == '\t' }

    companion object {
        @JvmStatic
        fun create(document: Document, offset: Int): LineInfo {
            val safeOffset = offset.coerceIn(0, document.textLength)
            val lineNumber = document.getLineNumber(safeOffset)
            val start = document.getLineStartOffset(lineNumber)
            val end = document.getLineEndOffset(lineNumber)
            val text = document.charsSequence.subSequence(start, end).toString()
            return LineInfo(lineNumber, start, end, text, safeOffset - start)
        }
    }
}
