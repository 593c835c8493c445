/*
 * Toolbar action that opens a reference-picker popup for the event's project, positioned against
 * the component it was given, so the user can attach files to the chat input.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.references.ReferencesPopupController
import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

class AddReferenceAction(
    private val above: JComponent,
    private val chatSessionController: ChatSessionController,
) : AnAction("Add Reference", "Add explicit file reference to chat input", CopilotIcons.AddReference) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // If the event carries no project, the click does nothing.
        e.project?.let {
            ReferencesPopupController(it, chatSessionController).show(above)
        }
    }
}
