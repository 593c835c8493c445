// Stand-in for the IntelliJ Platform's BooleanTableCellRenderer: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Component
import javax.swing.JCheckBox
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer

/** Renders a Boolean cell as a centered check box. */
open class BooleanTableCellRenderer @JvmOverloads constructor(horizontalAlignment: Int = SwingConstants.CENTER) : JCheckBox(), TableCellRenderer {
    init {
        this.horizontalAlignment = horizontalAlignment
        isBorderPainted = false
        isOpaque = true
    }

    override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        setSelected(value == true)
        isEnabled = table?.isCellEditable(row, column) ?: true
        if (table != null) {
            background = if (isSelected) table.selectionBackground else table.background
            foreground = if (isSelected) table.selectionForeground else table.foreground
        }
        return this
    }
}
