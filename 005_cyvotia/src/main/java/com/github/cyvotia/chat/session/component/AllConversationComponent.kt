/*
 * Builds a vertical, scrollable list with one clickable option per chat session from the session
 * manager, and gives each option a popup menu for renaming and deleting. Rows are appended through
 * the overridden add, which puts each component in the next GridBag row and stretches it across
 * the width. The option whose session id matches the controller's current session is marked
 * selected and gets the hover background. Deleting a session runs a callback that removes its row
 * and lays out the panel again.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.context.menu.DeleteConversationOption
import com.github.cyvotia.chat.session.component.context.menu.RenameConversationOption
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
     * Next free GridBag row. It only ever grows, so rows added after a removal still go below all
     * earlier ones.
     */
    private var currentGridY = 0

    init {
        layout = GridBagLayout()

        sessionController.chatSessionManager.getChatSessions().forEach { chatSession ->
            val chatSessionOption = ChatSessionOption(
                CopilotIcons.Thread,
                chatSession.name.value,
                chatSession.modifiedAt.timeAgo(),
                action = ChatSessionOptionAction(sessionController, chatSession)
            )

            val contextMenu = JPopupMenu()
            contextMenu.add(RenameConversationOption(chatSession, chatSessionOption))
            val deleteAction = DeleteConversationOption(sessionController.chatSessionManager.project, chatSession).apply {
                // Registered as a post-dialog action of the delete option. It takes this row out,
                // then revalidates and repaints so the list shrinks at once.
                postDialogActions.add { this@AllConversationComponent.run { remove(chatSessionOption); revalidate(); repaint() } }
            }
            contextMenu.add(deleteAction)
            chatSessionOption.contextMenu = contextMenu

            if (sessionController.session.id == chatSession.id) {
                chatSessionOption.isSelected = true
                chatSessionOption.backgroundColor = JBUI.CurrentTheme.List.Hover.background(true)
            }

            add(chatSessionOption)
        }

        border = Style.Borders.allConversationComponentBorder
    }

    private fun remove(chatSession: ChatSession) {
        val panelToRemove = components.firstOrNull {
            it is ChatSessionOption && it.text == chatSession.name.value
        }

        panelToRemove?.let {
            remove(it)
            revalidate()
            repaint()
        }
    }

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    /**
     * Rows follow the viewport width, so the list never scrolls sideways. Height is not tracked,
     * so a tall list scrolls vertically.
     */
    override fun getScrollableTracksViewportWidth() = true

    override fun getScrollableTracksViewportHeight() = false

    /**
     * Scrolling moves 10 pixels per unit step and 100 pixels per block step, whatever the
     * direction.
     */
    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int) = 10

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int) = 100

    override fun add(component: Component): Component {
        val constraints = GridBagConstraints().apply {
            // HORIZONTAL fill with weightx 1.0 stretches each row across the whole panel width, in
            // a single column at gridx 0.
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = currentGridY
        }
        currentGridY++
        super.add(component, constraints)
        return component
    }

    override fun remove(comp: Component?) {
        try {
            super.remove(comp)
        } catch (_: Exception) {
            // failures while removing are ignored
        }
    }
}
