// Stand-in for the IntelliJ Platform's EditableModel: a plain host implementation, not the real platform.
package com.intellij.util.ui

/** A table/list model whose rows a ToolbarDecorator can add, remove and move. */
interface EditableModel {
    fun addRow()
    fun removeRow(index: Int)
    fun exchangeRows(oldIndex: Int, newIndex: Int) {}
    fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
}
