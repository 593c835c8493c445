/*
 * Offers a button that reverses the last restore through the edit session controller. Both
 * actionPerformed and update call updateButtonState. It shows and enables the button only while
 * the controller reports deleted turns. The button is a standalone ActionButtonWithText wrapped
 * around this action and exposed through getButton, so its state is set on that component directly
 * rather than through the event presentation.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.project.DumbAwareAction

import java.awt.Dimension

/**
 * Action that undoes a restore operation and brings back deleted messages.
 */
class UndoRestoreAction(
    private val editSessionController: EditSessionController,
) : DumbAwareAction("Undo Restore", "Undo the restore action and bring back deleted messages", AllIcons.Actions.Redo) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        editSessionController.undoRestore()
        // Refreshes the button straight after undoing, so it hides once no deleted turns remain.
        updateButtonState()
    }

    override fun update(e: AnActionEvent) {
        updateButtonState()
        super.update(e)
    }

    fun updateButtonState() {
        val hasDeletedTurns = editSessionController.hasDeletedTurns()

        actionButton.isVisible = hasDeletedTurns
        actionButton.isEnabled = hasDeletedTurns
    }

    /**
     * Presentation for the standalone button showing both icon and text.
     */
    private val buttonPresentation: Presentation = Presentation().apply {
        text = "Undo Restore"
        description = "Undo the restore action"
        icon = AllIcons.Actions.Redo
    }

    /**
     * Uses buttonPresentation, which is declared above and so initialized first. The 24 by 24
     * dimension is the button's minimum size.
     */
    private val actionButton: ActionButtonWithText =
        ActionButtonWithText(this, buttonPresentation, "Undo Restore", Dimension(24, 24))

    fun getButton(): ActionButtonWithText = actionButton
}
