package com.github.cyvotia.agent.ui

import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Draws a file search result row as its own component, on the list's selection background while it is selected. */
class FileSearchListCellRenderer : ListCellRenderer<FileSearchPopupSearchResultComponent> {
    override fun getListCellRendererComponent(
        list: JList<out FileSearchPopupSearchResultComponent>,
        value: FileSearchPopupSearchResultComponent,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component = value.apply {
        isOpaque = isSelected
        background = if (isSelected) UIUtil.getListSelectionBackground(cellHasFocus) else list.background
    }
}
