/*
 * Builds a vertically scrolling list with one clickable row per chat session from the controller's
 * session manager. Each row shows the session's name and how long ago it was modified. Clicking a
 * row sends a load request for that session. Each row's popup menu offers rename and delete, and
 * delete also takes the row off this panel. The row whose id matches the controller's current
 * session starts selected, with the theme's hover background. Rows are stacked by the overridden
 * add, which puts each new component one grid row below the previous one.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.context.menu.DeleteConversationOption
import com.github.cyvotia.chat.session.component.context.menu.RenameConversationOption
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.utils.timeAgo
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.Scrollable

class AllConversationComponent(sessionController: ChatSessionController) : JPanel(), Scrollable {

    /**
     * Next GridBag row index handed out by add. It only grows, and removals never decrease it.
     */
    private var currentGridY = 0

    init {
        layout = GridBagLayout()

        sessionController.chatSessionManager.getChatSessions().forEach { chatSession ->
            val option = ChatSessionOption(
                CopilotIcons.Thread,
                chatSession.name.value,
                chatSession.modifiedAt.timeAgo()
            ) {
                // The lambda captures this iteration's chatSession, so each row loads its own
                // session.
                ChatSessionLoadRequestListener.onSessionLoadRequest(sessionController.chatSessionManager.project, chatSession)
            }

            val menu = JPopupMenu()
            menu.add(RenameConversationOption(chatSession, option))
            menu.add(DeleteConversationOption(sessionController.chatSessionManager.project, chatSession).apply {
                // Besides the delete option's own handling, this listener drops the row from this
                // panel and refreshes the layout.
                addActionListener {
                    this@AllConversationComponent.remove(option)
                    this@AllConversationComponent.revalidate()
                    this@AllConversationComponent.repaint()
                }
            })
            option.contextMenu = menu

            // Sessions are matched by id, not by name.
            if (sessionController.session.id == chatSession.id) {
                option.isSelected = true
                option.backgroundColor = JBUI.CurrentTheme.List.Hover.background(true)
            }

            // Goes through the overridden add below, so the row gets the next free grid row.
            this@AllConversationComponent.add(option)
        }

        border = Style.Borders.allConversationComponentBorder
    }

    private fun remove(chatSession: ChatSession) {
        // Only the first row whose text equals the session's name is removed. When names are
        // duplicated, later rows stay, and when nothing matches, nothing happens.
        components.firstOrNull { it is ChatSessionOption && it.text == chatSession.name.value }?.let {
            remove(it)
            revalidate()
            repaint()
        }
    }

    override fun getPreferredScrollableViewportSize(): Dimension {
        return super.getPreferredSize()
    }

    /**
     * Tracking the viewport width stretches rows to the visible width. Height is not tracked, so
     * the list scrolls vertically once the rows outgrow the viewport.
     */
    override fun getScrollableTracksViewportWidth(): Boolean {
        return true
    }

    override fun getScrollableTracksViewportHeight(): Boolean {
        return false
    }

    /**
     * Scrolling moves 10 pixels per unit step and 100 per block, in either orientation.
     */
    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 10
    }

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 100
    }

    override fun add(component: Component): Component {
        // Every added component takes column 0 of a new row, fills horizontally and gets all extra
        // width. For example, the third added row gets gridy 2, and currentGridY then becomes 3.
        val c = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = currentGridY
        }
        currentGridY++
        super.add(component, c)
        return component
    }

    override fun remove(comp: Component?) {
        // Any exception from the superclass removal is swallowed, so callers such as the delete
        // listener never see it.
        try {
            super.remove(comp)
        } catch (_: Exception) { }
    }
}
