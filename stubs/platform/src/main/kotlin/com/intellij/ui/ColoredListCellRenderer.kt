// Stand-in for the IntelliJ Platform's ColoredListCellRenderer: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.UIManager

/** A list renderer that fills a [SimpleColoredComponent] per cell through [customizeCellRenderer]. */
abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
    override fun getListCellRendererComponent(
        list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean,
    ): Component {
        clear()
        icon = null
        isOpaque = true
        background = if (selected) list.selectionBackground else list.background
        foreground = if (selected) list.selectionForeground else list.foreground
        font = list.font ?: UIManager.getFont("List.font")
        customizeCellRenderer(list, value, index, selected, hasFocus)
        return this
    }

    protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)
}
