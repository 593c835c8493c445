/*
 * Shows a popup of the controller's chat sessions, anchored to the given component. Each click
 * builds a new ChatSessionPopupComponent, wraps it in a focusable popup, and stores the popup in a
 * field. The list's callbacks read that field when they fire, so renaming, deleting, selecting or
 * creating a session closes whichever popup is current.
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
import javax.swing.JComponent

/**
 * Opens the chat session history popup.
 * Shows previous [ChatSession]s of the current [chatSessionController].
 *
 * @param chatSessionController The chat session controller of the current instance of CCA.
 * @property component The component the popup uses as reference position to be shown in below.
 *
 */
class ConversationHistoryAction(
    val chatSessionController: ChatSessionController,
    val component: Component,
    private val log: Logger = GitHubLogger(ConversationHistoryAction::class.java)
) : AnAction(
    CopilotBundle.get("copilot.chat.session.action.conversation.history"),
    CopilotBundle.get("copilot.chat.session.action.conversation.history.description"),
    CopilotIcons.History
) {
    /**
     * Horizontal margin used to resize the popup to slightly fit within
     * the same position of the input field.
     */
    private val horizontalMargin = 16
    /**
     * Written on every actionPerformed and read later by the list callbacks; it is null only
     * before the first click.
     */
    private var popup: JBPopup? = null

    /**
     * The update runs on the UI thread because the action reads Swing component geometry.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(event: AnActionEvent) {
        log.trace("Opening chat session history popup where the current session is " +
                "${chatSessionController.session.name.value}.")

        // The four callbacks are closures over the popup field rather than a local, so they cancel
        // the popup that is assigned a few steps later.
        val listComponent = ChatSessionPopupComponent(event.project, chatSessionController,
            onRenameSelected = { popup?.cancel() },
            onDeleteSelected = { popup?.cancel() },
            onSelect = { popup?.cancel() },
            onCreateNew = { popup?.cancel() })

        // The minimum width trims the margin from both sides of the anchor: a 400px component with
        // a 16px margin gives a 368px popup.
        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(listComponent as JComponent, null)
            .setFocusable(true)
            .setRequestFocus(true)
            .setCancelKeyEnabled(true)
            .setMinSize(Dimension(component.width - horizontalMargin * 2, 0))
            .createPopup()

        // The non-null assertion holds because the field was assigned just above on the same
        // thread.
        popup!!.showInScreenCoordinates(
            component,
            /**
             * Sets the x position to slightly fit within the same position of the input field.
             * Sets the y position to the bottom of the input field.
             * 28px height is for the toolbar and conversation control top row.
             */
            Point(component.locationOnScreen.x + horizontalMargin, component.locationOnScreen.y + 28)
        )
    }
}
