package com.github.cyvotia.chat.input.agent

import java.awt.Color
import java.awt.Component
import javax.swing.JComponent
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
        value.components.forEach {
            // Each label's own colour (the description's secondary colour) is saved on first use,
            // so a row that loses the selection gets it back.
            val c = it as? JComponent
            val own = c?.let { label ->
                label.getClientProperty(OWN_FOREGROUND) as? Color
                    ?: label.foreground.also { fg -> label.putClientProperty(OWN_FOREGROUND, fg) }
            } ?: list.foreground
            it.foreground = if (isSelected) list.selectionForeground else own
        }
        return value
    }

    private companion object {
        const val OWN_FOREGROUND = "copilot.agent.row.foreground"
    }
}
