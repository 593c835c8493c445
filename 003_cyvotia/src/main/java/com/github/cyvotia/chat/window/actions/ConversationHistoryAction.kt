/*
 * Opens a popup listing chat session history, anchored to a given component. Each run builds a new
 * ChatSessionPopupComponent with four callbacks, and every one of them closes the current popup.
 * The popup is kept in a field so those callbacks can reach it. It is shown near the anchor's top
 * edge, inset by a side margin.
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

class ConversationHistoryAction(
    val chatSessionController: ChatSessionController,
    val component: Component,
    private val log: Logger = GitHubLogger(ConversationHistoryAction::class.java),
) : AnAction(
    CopilotBundle.get("copilot.chat.session.action.conversation.history"),
    CopilotBundle.get("copilot.chat.session.action.conversation.history.description"),
    CopilotIcons.History,
) {
    /**
     * Inset in pixels on each side: with a 400-wide component the popup's minimum width is 400 -
     * 2*16 = 368, and it starts 16 px right of the component's left edge.
     */
    private val horizontalMargin = 16
    private var popup: JBPopup? = null

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(event: AnActionEvent) {
        log.trace("Opening chat session history popup where the current session is ${chatSessionController.session.name.value}.")
        // The four callbacks are identical; each cancels whichever popup the field holds when it
        // fires.
        val popupComponent = ChatSessionPopupComponent(
            event.project,
            chatSessionController,
            {
                popup?.cancel()
            },
            {
                popup?.cancel()
            },
            {
                popup?.cancel()
            },
            {
                popup?.cancel()
            },
        )

        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(popupComponent as JComponent, null)
            .setFocusable(true)
            .setRequestFocus(true)
            .setCancelKeyEnabled(true)
            .setMinSize(
                Dimension(component.width - horizontalMargin * 2, 0),
            )
            .createPopup()

        // The popup is placed 28 px below the component's screen top; locationOnScreen needs the
        // component to be showing.
        popup!!.showInScreenCoordinates(
            component,
            Point(
                component.locationOnScreen.x + horizontalMargin,
                component.locationOnScreen.y + 28,
            ),
        )
    }
}
