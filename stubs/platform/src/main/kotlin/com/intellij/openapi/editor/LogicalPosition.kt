package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's LogicalPosition: a plain host implementation, not the real platform.
open class LogicalPosition @JvmOverloads constructor(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansForward: Boolean = false) :
    Comparable<LogicalPosition> {
    override fun compareTo(other: LogicalPosition): Int = if (line != other.line) line.compareTo(other.line) else column.compareTo(other.column)
    override fun equals(other: Any?): Boolean = other is LogicalPosition && other.line == line && other.column == column
    override fun hashCode(): Int = line * 31 + column
    override fun toString(): String = "LogicalPosition: ($line, $column)"
}
