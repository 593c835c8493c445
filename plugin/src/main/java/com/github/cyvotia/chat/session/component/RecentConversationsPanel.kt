package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.component.context.menu.DeleteConversationOption
import com.github.cyvotia.chat.session.component.context.menu.RenameConversationOption
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.utils.timeAgo
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import javax.swing.JPanel
import javax.swing.JPopupMenu
import org.jdesktop.swingx.VerticalLayout

/**
 * The most recent conversations of the history popup, one row each; the current one is marked.
 * A click opens the conversation; the right-click menu renames or deletes it. Each callback runs
 * after its request, so the popup can close.
 */
class RecentConversationsPanel(
    project: Project?,
    currentSession: ChatSession,
    recentChatSessions: List<ChatSession>,
    onConversationSelect: () -> Unit = {},
    onDelete: () -> Unit = {},
    onRename: () -> Unit = {},
) : JPanel(VerticalLayout()) {
    init {
        isOpaque = false
        recentChatSessions.forEach { chatSession ->
            val option = ChatSessionOption(CopilotIcons.Thread, chatSession.name.value, chatSession.modifiedAt.timeAgo()) {
                ChatSessionLoadRequestListener.onSessionLoadRequest(project, chatSession)
                onConversationSelect()
            }
            option.contextMenu = JPopupMenu().apply {
                add(RenameConversationOption(chatSession, option).apply { addActionListener { onRename() } })
                add(DeleteConversationOption(project, chatSession).apply { addActionListener { onDelete() } })
            }
            if (chatSession.id == currentSession.id) {
                option.isSelected = true
                option.backgroundColor = JBUI.CurrentTheme.List.Hover.background(true)
            }
            add(option)
        }
    }
}
