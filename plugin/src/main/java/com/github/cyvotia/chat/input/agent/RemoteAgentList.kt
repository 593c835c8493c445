/*
 * Displays one RemoteAgentListItem per agent, in the given order, as a bordered list drawn by
 * RemoteAgentListCellRenderer. A mouse click hands the currently selected item to onClick, which
 * lets callers choose an agent with the mouse as well as the keyboard.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.style.Style
import com.intellij.ui.components.JBList
import java.awt.event.MouseEvent
import javax.swing.event.MouseInputAdapter

/**
 * A list of labels with descriptions for the popup.
 *
 * @constructor Creates a new instance of RemoteAgentList
 * @param remoteAgents The list of remote agents to display in the popup
 * @param onClick Callback to be executed when an agent is selected
 */
class RemoteAgentList(remoteAgents: List<RemoteAgent>, onClick: (RemoteAgentListItem) -> Unit) :
    JBList<RemoteAgentListItem>(remoteAgents.toRemoteAgentListItems()) {

    companion object {
        private fun List<RemoteAgent>.toRemoteAgentListItems() = map { RemoteAgentListItem(it) }
    }

    init {
        border = Style.Borders.List.Border

        cellRenderer = RemoteAgentListCellRenderer()

        addMouseListener(object : MouseInputAdapter() {
            // Does nothing when no row is selected at the time of the click, so onClick never
            // receives null.
            override fun mouseClicked(e: MouseEvent?) {
                selectedValue?.also { onClick(it) } ?: return
            }
        })
    }
}
