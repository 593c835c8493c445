/*
 * Unlike the platform's TextRange, which checks on construction that 0 <= start <= end, this stub
 * accepts any pair of offsets, so length can come out negative.
 */
package com.intellij.openapi.util
// Stand-in for the IntelliJ Platform's TextRange: a plain host implementation, not the real platform.
open class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset >= endOffset

    fun substring(str: String): String = str.substring(startOffset, endOffset)
    fun subSequence(str: CharSequence): CharSequence = str.subSequence(startOffset, endOffset)
    fun contains(offset: Int): Boolean = offset in startOffset until endOffset
    fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
    fun contains(range: TextRange): Boolean = range.startOffset >= startOffset && range.endOffset <= endOffset
    fun intersects(range: TextRange): Boolean = range.startOffset <= endOffset && startOffset <= range.endOffset
    fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
    fun grown(delta: Int): TextRange = TextRange(startOffset, endOffset + delta)
    override fun equals(other: Any?): Boolean = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode(): Int = startOffset * 31 + endOffset
    override fun toString(): String = "($startOffset,$endOffset)"
    companion object {
        @JvmField val EMPTY_RANGE: TextRange = TextRange(0, 0)
        @JvmStatic fun create(start: Int, end: Int): TextRange = TextRange(start, end)
        @JvmStatic fun from(offset: Int, length: Int): TextRange = TextRange(offset, offset + length)
        @JvmStatic fun allOf(s: String): TextRange = TextRange(0, s.length)
        @JvmStatic fun emptyRange(offset: Int): TextRange = TextRange(offset, offset)
    }
}
