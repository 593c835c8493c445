/*
 * Opens a popup listing chat sessions for the given controller, anchored near the top-left of the
 * host component. Each invocation creates a new popup component and stores the popup in a field.
 * Every callback passed to the component closes that stored popup, so viewing all, deleting,
 * selecting or renaming a conversation dismisses the list.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.ChatSessionPopupComponent
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Component
import java.awt.Dimension
import java.awt.Point

class ConversationHistoryAction(
    val chatSessionController: ChatSessionController,
    val component: Component,
    private val log: Logger = GitHubLogger(ConversationHistoryAction::class.java),
) :
    AnAction(
        /* text = */
        CopilotBundle.get("copilot.chat.session.action.conversation.history"),
        /* description = */
        CopilotBundle.get("copilot.chat.session.action.conversation.history.description"),
        /* icon = */
        CopilotIcons.History,
    ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    /**
     * Pixel inset applied on both the left and right sides of the host component.
     */
    private val horizontalMargin = 16

    /**
     * Reassigned on every invocation. The callbacks read this field when they fire, not when they
     * are created, so they close the popup built after them.
     */
    private var popup: JBPopup? = null

    override fun actionPerformed(event: AnActionEvent) {
        log.trace("Opening chat session history popup where the current session is ${chatSessionController.session.name.value}.")

        // Create the popup component
        val popupComponent = ChatSessionPopupComponent(
            project = event.project,
            chatSessionController = chatSessionController,
            onViewAll = { popup?.cancel() },
            onDelete = { popup?.cancel() },
            onConversationSelect = { popup?.cancel() },
            onRename = { popup?.cancel() },
        )

        // Keep the popup at least as wide as the component minus its margins
        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(popupComponent, null)
            .setFocusable(false)
            .setCancelKeyEnabled(true)
            .setMinSize(Dimension(component.width - horizontalMargin * 2, 0))
            .createPopup()

        // Show the popup just below the top edge of the component
        popup!!.showInScreenCoordinates(
            component,
            Point(component.locationOnScreen.x + horizontalMargin, component.locationOnScreen.y + 28)
        )
    }
}
