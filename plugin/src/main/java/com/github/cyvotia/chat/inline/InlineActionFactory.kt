/*
 * Builds the toolbar actions shown under an inline chat response: a show-diff and show-code pair,
 * two rating actions and, in Ask mode, a copy action. The diff and code actions start with only
 * the diff one visible. Clicking either asks the message component to switch views, swaps the two
 * actions' template visibility and calls the caller's rebuild callback. buildActionList reads that
 * visibility, so a rebuild that calls it again picks up the swapped pair. The component and the
 * accepted flag are read through lambdas on every use, so they may change, or the component may be
 * null, after the actions exist.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.actions.CopyMessageContentsAction
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.agent.rating.UnhelpfulAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object InlineActionFactory {

    /**
     * Creates the response actions for an inline message.
     * 
     * @param responseMessage The response message
     * @param componentRef Reference to the component (for showDiff/showCode actions)
     * @param isDiffAcceptedRef Reference to check if diff is accepted
     * @param rebuildActions Callback to rebuild the actions
     * @return ResponseActionsHolder containing all actions
     */
    fun createResponseActions(
        responseMessage: CopilotAgentMessage,
        componentRef: () -> CopilotAgentMessageComponent?,
        isDiffAcceptedRef: () -> Boolean,
        rebuildActions: () -> Unit
    ): ResponseActionsHolder {
        // One shared swap handler serves both actions, so each click hides the clicked button,
        // shows its partner and then triggers a rebuild.
        val toggleShownButton: (AnAction, AnAction) -> Unit = createToggleShownButtonHandler(rebuildActions)
        val showResponseControls: () -> Unit = createShowResponseControlsHandler(rebuildActions)

        // The diff action needs the show-code action, which is created after it
        lateinit var showCodeActionHolder: AnAction

        // The trailing lambda reads showCodeActionHolder only when the diff action is clicked,
        // which can only happen after the assignment below; reading the lateinit value earlier
        // would throw.
        val toggleDiffAction: AnAction = createToggleDiffAction(componentRef, isDiffAcceptedRef, toggleShownButton) {
            showCodeActionHolder
        }

        val showCodeAction: AnAction = createShowCodeAction(componentRef, toggleDiffAction, toggleShownButton)
        showCodeActionHolder = showCodeAction

        // At this point the diff action is visible and the code action hidden, so the first list
        // starts with the diff action.
        val actions: List<AnAction> = buildActionList(responseMessage, toggleDiffAction, showCodeAction)

        return ResponseActionsHolder(
            toggleDiffAction = toggleDiffAction,
            showCodeAction = showCodeAction,
            actions = actions,
            showResponseControls = showResponseControls
        )
    }

    /**
     * Data class holding all actions created for an inline response.
     */
    data class ResponseActionsHolder(
        val toggleDiffAction: AnAction,
        val showCodeAction: AnAction,
        val actions: List<AnAction>,
        val showResponseControls: () -> Unit
    )

    /**
     * Builds the complete action list based on response state.
     * 
     * @param responseMessage The response message to model actions from
     * @param toggleDiffAction The toggle diff action
     * @param showCodeAction The show code action
     * @return List of actions including rating actions
     */
    fun buildActionList(
        responseMessage: CopilotAgentMessage,
        toggleDiffAction: AnAction,
        showCodeAction: AnAction
    ): List<AnAction> {
        /**
         * Every later add inserts at index 0, so the final order is the reverse of the adding
         * order: show code, diff, copy, helpful, unhelpful. For example, a fresh Ask-mode response
         * gives [diff, copy, helpful, unhelpful].
         */
        val actions = mutableListOf<AnAction>(
            HelpfulAction(),
            UnhelpfulAction()
        )
        
        // Add copy message action for Ask mode
        if (responseMessage.chatMode == "Ask") {
            // The mode check is an exact, case-sensitive string comparison.
            actions.add(0, CopyMessageContentsAction())
        }
        
        // Add diff action if visible
        if (toggleDiffAction.templatePresentation.isVisible) {
            actions.add(0, toggleDiffAction)
        }
        
        // Add code action if visible
        if (showCodeAction.templatePresentation.isVisible) {
            actions.add(0, showCodeAction)
        }
        
        return actions
    }

    // ========== Private Helper Methods ==========

    private fun createToggleShownButtonHandler(rebuildActions: () -> Unit): (AnAction, AnAction) -> Unit {
        // The swap goes through a temporary value; if both buttons had the same visibility,
        // nothing changes, but the rebuild still runs.
        return { button1: AnAction, button2: AnAction ->
            // Swap the visibility of the two buttons, then rebuild
            val button1WasVisible = button1.templatePresentation.isVisible
            button1.templatePresentation.isVisible = button2.templatePresentation.isVisible
            button2.templatePresentation.isVisible = button1WasVisible
            rebuildActions()
        }
    }

    private fun createShowResponseControlsHandler(rebuildActions: () -> Unit): () -> Unit {
        // The returned lambda only rebuilds and never changes either button's visibility.
        return { rebuildActions() }
    }

    private fun createToggleDiffAction(
        componentRef: () -> CopilotAgentMessageComponent?,
        isDiffAcceptedRef: () -> Boolean,
        toggleShownButton: (AnAction, AnAction) -> Unit,
        showCodeActionProvider: () -> AnAction
    ): AnAction {
        return object : AnAction(
            CopilotBundle.get("copilot.chat.inline.show.diff.action"),
            CopilotBundle.get("copilot.chat.inline.show.diff.action.description"),
            AllIcons.Actions.Diff
        ) {
            init {
                templatePresentation.isVisible = true
            }

            override fun getActionUpdateThread(): ActionUpdateThread {
                // update and the component calls it makes run on the event dispatch thread.
                return ActionUpdateThread.EDT
            }

            override fun actionPerformed(e: AnActionEvent) {
                componentRef()?.showDiff()
                // The diff action passes itself first, so after the swap it is hidden and the code
                // action is shown.
                toggleShownButton(this, showCodeActionProvider())
            }

            override fun update(e: AnActionEvent) {
                // Each event's presentation copies the template visibility, so a swap made in
                // actionPerformed takes effect on the next update.
                e.presentation.isVisible = templatePresentation.isVisible
                if (!e.presentation.isVisible) {
                    return
                }
                
                // A missing component counts as having no diff, which leaves the button disabled.
                val hasDiff = componentRef()?.hasDiff() ?: false
                // The accepted state overrides hasDiff: the button stays visible but disabled,
                // with a checkmark and fixed "Accepted" text, so it can no longer be clicked to
                // swap.
                if (isDiffAcceptedRef()) {
                    e.presentation.isEnabled = false
                    e.presentation.icon = CopilotIcons.GreenCheckmark
                    e.presentation.text = "Accepted"
                } else {
                    e.presentation.isEnabled = hasDiff
                    e.presentation.icon = AllIcons.Actions.Diff
                    e.presentation.text = CopilotBundle.get("copilot.chat.inline.show.diff.action")
                }
            }
        }
    }

    private fun createShowCodeAction(
        componentRef: () -> CopilotAgentMessageComponent?,
        toggleDiffAction: AnAction,
        toggleShownButton: (AnAction, AnAction) -> Unit
    ): AnAction {
        return object : AnAction(
            CopilotBundle.get("copilot.chat.inline.show.code.action"),
            CopilotBundle.get("copilot.chat.inline.show.code.action.description"),
            AllIcons.Toolwindows.ToolWindowMessages
        ) {
            init {
                // Hidden at creation; it becomes visible only through a swap triggered by the diff
                // action.
                templatePresentation.isVisible = false
            }

            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            override fun actionPerformed(e: AnActionEvent) {
                componentRef()?.showCode()
                // The argument order is the reverse of the diff action's call, but the swap is
                // symmetric, so the pair's visibility still flips.
                toggleShownButton(toggleDiffAction, this)
            }

            override fun update(e: AnActionEvent) {
                // Only visibility is mirrored here; this action never sets its enabled state.
                e.presentation.isVisible = templatePresentation.isVisible
            }
        }
    }
}
