package com.github.cyvotia.chat.input.agent

import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Shows each agent row as its own panel, coloured as the list's selection when selected. */
class RemoteAgentListCellRenderer : ListCellRenderer<RemoteAgentListItem> {
    override fun getListCellRendererComponent(
        list: JList<out RemoteAgentListItem>,
        value: RemoteAgentListItem,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        value.isOpaque = true
        value.background = if (isSelected) list.selectionBackground else list.background
        value.components.forEach { it.foreground = if (isSelected) list.selectionForeground else it.foreground }
        return value
    }
}
