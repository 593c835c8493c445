package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's VisualPosition: a plain host implementation (no folding: same as logical), not the real platform.
open class VisualPosition @JvmOverloads constructor(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansRight: Boolean = false) :
    Comparable<VisualPosition> {
    override fun compareTo(other: VisualPosition): Int = if (line != other.line) line.compareTo(other.line) else column.compareTo(other.column)
    override fun equals(other: Any?): Boolean = other is VisualPosition && other.line == line && other.column == column
    override fun hashCode(): Int = line * 31 + column
    override fun toString(): String = "VisualPosition: ($line, $column)"
}
