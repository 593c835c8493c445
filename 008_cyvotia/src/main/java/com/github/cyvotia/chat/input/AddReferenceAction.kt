/*
 * Opens the references popup for the current chat session, positioned against the supplied
 * component, whenever this toolbar action runs.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.references.ReferencesPopupController
import com.github.cyvotia.chat.session.ChatSessionController
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

internal class AddReferenceAction(
    private val above: JComponent,
    private val chatSessionController: ChatSessionController,
) : AnAction("Add Reference", "Add explicit file reference to chat input", CopilotIcons.AddReference) {

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project there is nothing to choose references from, so the action does
        // nothing.
        val project = e.project ?: return
        ReferencesPopupController(project, chatSessionController).show(above)
    }
}
