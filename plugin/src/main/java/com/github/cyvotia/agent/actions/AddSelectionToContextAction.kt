/*
 * Adds the current editor selection to the agent chat context as a file reference with a line and
 * column range. update shows the action only when there is a project and an editor with a
 * selection over a valid file. actionPerformed checks these conditions again, because the state
 * can change between the two calls. It then converts the selection offsets to logical positions
 * and passes the reference to AgentSelectionReferenceAdditionListener.
 */
package com.github.cyvotia.agent.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.references.AgentSelectionReferenceAdditionListener
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.FileChatReferencePosition
import com.github.cyvotia.chat.message.references.FileChatReferenceRange
import com.github.cyvotia.platform.utils.getUri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

class AddSelectionToContextAction : DumbAwareAction(
    "Add Selection to Chat",
    "Add the current editor selection to Copilot Agent context",
    CopilotIcons.AddSelection,
) {
    /**
     * update reads the editor's selection model, so the platform runs it on the event dispatch
     * thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        val project = e.project
        val editor = e.getData(CommonDataKeys.EDITOR)
        val hasSelection = editor?.selectionModel?.hasSelection() == true
        val file = editor?.virtualFile
        e.presentation.isEnabledAndVisible =
            project != null && hasSelection && file != null && file.isValid
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = editor.virtualFile ?: return
        val selectionModel = editor.selectionModel
        if (!selectionModel.hasSelection()) return

        val startOffset = selectionModel.selectionStart
        val endOffset = selectionModel.selectionEnd
        val start = editor.offsetToLogicalPosition(startOffset)
        val end = editor.offsetToLogicalPosition(endOffset)

        val reference = FileChatReference(
            uri = file.getUri(),
            range = FileChatReferenceRange(
                start = FileChatReferencePosition(start.line, start.column),
                end = FileChatReferencePosition(end.line, end.column),
            ),
        )
        AgentSelectionReferenceAdditionListener.onSelectionReferenceAddition(project, reference)
    }
}
