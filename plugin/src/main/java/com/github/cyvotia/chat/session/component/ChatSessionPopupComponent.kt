/*
 * Builds the popup content as a vertical stack. The stack holds up to five recent chat sessions
 * from the controller's session manager, then a separator, then a "view all conversations" row.
 * The caller's callbacks for select, delete and rename are passed into RecentConversationsPanel
 * together with the current session. The view-all row runs onViewAll and then asks the
 * controller's component to show its view-all state.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project

import javax.swing.JPanel

import org.jdesktop.swingx.VerticalLayout

class ChatSessionPopupComponent(
    project: Project?,
    chatSessionController: ChatSessionController,
    onViewAll: () -> Unit = {},
    onDelete: () -> Unit = {},
    onConversationSelect: () -> Unit = {},
    onRename: () -> Unit = {},
    log: Logger = GitHubLogger(ChatSessionPopupComponent::class.java),
) : JPanel(VerticalLayout()) {

    init {
        log.trace("Fetching recent chat sessions excluding session with id ${chatSessionController.session.id}.")
        val recentChatSessions = chatSessionController.chatSessionManager.getChatSessions(5)

        // When the manager returns no sessions, both the recent list and the separator are
        // skipped, so the popup holds only the view-all row.
        if (recentChatSessions.isNotEmpty()) {
            add(
                RecentConversationsPanel(
                    project,
                    chatSessionController.session,
                    recentChatSessions,
                    onConversationSelect,
                    onDelete,
                    onRename,
                ),
            )

            add(Separator())
        }

        add(
            ChatSessionOption(
                CopilotIcons.Archive,
                CopilotBundle.get("copilot.chat.session.action.view.all.conversations"),
                onClick = {
                    onViewAll()
                    chatSessionController.component.setViewAll()
                },
            ),
        )

        border = Style.Borders.chatSessionPopupBorder
    }
}
