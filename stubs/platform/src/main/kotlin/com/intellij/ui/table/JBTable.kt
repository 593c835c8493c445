// Stand-in for the IntelliJ Platform's JBTable: a plain host implementation, not the real platform.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableModel

/**
 * A JTable with [showGrid] and [selectionMode] properties. Unless a row height is set, its rows are as tall as the
 * tallest cell component of the first rows (measured again when the model changes).
 */
open class JBTable @JvmOverloads constructor(model: TableModel = DefaultTableModel()) : JTable(model) {
    private var rowHeightSet = false
    private var measuredRowHeight = -1

    init {
        rowHeightSet = false // JTable's constructor sets its default height
        fillsViewportHeight = true
    }

    override fun setRowHeight(rowHeight: Int) {
        super.setRowHeight(rowHeight)
        rowHeightSet = true
    }

    override fun getRowHeight(): Int {
        if (rowHeightSet || columnModel == null) return super.getRowHeight()
        if (measuredRowHeight < 0) {
            measuredRowHeight = super.getRowHeight()
            for (row in 0 until minOf(rowCount, 20)) for (column in 0 until columnCount) {
                val cell = runCatching { prepareRenderer(getCellRenderer(row, column), row, column) }.getOrNull() ?: continue
                measuredRowHeight = maxOf(measuredRowHeight, cell.preferredSize.height)
            }
        }
        return measuredRowHeight
    }

    override fun tableChanged(e: javax.swing.event.TableModelEvent?) {
        measuredRowHeight = -1
        super.tableChanged(e)
    }

    var showGrid: Boolean
        @JvmName("showGridProperty") get() = showHorizontalLines && showVerticalLines
        @JvmName("showGridProperty") set(value) { setShowGrid(value) }

    /** Kotlin property for the selection mode (JTable has a setter only). */
    var selectionMode: Int
        @JvmName("selectionModeProperty") get() = selectionModel.selectionMode
        @JvmName("selectionModeProperty") set(value) { setSelectionMode(value) }
}
