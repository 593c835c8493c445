// Stand-in for the IntelliJ Platform's JBTable: a plain host implementation, not the real platform.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableModel

/** A JTable with [showGrid] and [selectionMode] properties. */
open class JBTable @JvmOverloads constructor(model: TableModel = DefaultTableModel()) : JTable(model) {
    init {
        fillsViewportHeight = true
    }

    var showGrid: Boolean
        @JvmName("showGridProperty") get() = showHorizontalLines && showVerticalLines
        @JvmName("showGridProperty") set(value) { setShowGrid(value) }

    /** Kotlin property for the selection mode (JTable has a setter only). */
    var selectionMode: Int
        @JvmName("selectionModeProperty") get() = selectionModel.selectionMode
        @JvmName("selectionModeProperty") set(value) { setSelectionMode(value) }
}
