package com.github.cyvotia.chat.references

import com.intellij.util.ui.UIUtil
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Shows each search result row of the reference popup as its own component, highlighted when selected.
 */
class ReferencesListCellRenderer : ListCellRenderer<ReferencesPopupSearchResultComponent> {
    override fun getListCellRendererComponent(
        list: JList<out ReferencesPopupSearchResultComponent>,
        value: ReferencesPopupSearchResultComponent,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        value.isOpaque = isSelected
        value.background = if (isSelected) UIUtil.getListSelectionBackground(true) else list.background
        return value
    }
}
