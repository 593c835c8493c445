/*
 * An IDE action that adds every file selected where it is invoked as a chat reference, through
 * AgentReferenceAdditionListener, and then shows the chat tool window. Its update step runs on a
 * background thread. It enables and shows the action only when every selected entry is a
 * non-directory file whose PSI file type is not binary.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager

class ReferenceAction : AnAction("Reference File in Chat") {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // With no project or no file selection the action returns silently and nothing is added.
        val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
        for (file in files) {
            AgentReferenceAdditionListener.onReferenceAddition(project, file)
        }
        // The tool window is looked up by its fixed ID. If none is registered, show is skipped and
        // the references are still added.
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")
        toolWindow?.show()
    }

    override fun update(e: AnActionEvent) {
        val project = e.project ?: return
        val presentation = e.presentation
        // Without file data this returns before the presentation is touched, so its current state
        // is kept.
        val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
        // Using all over an empty array gives true, so an empty selection enables the action. Any
        // single directory, unresolved PSI file or binary type disables it.
        presentation.isEnabled =
            files.all {
                if (it.isDirectory) {
                    return@all false
                }
                val type = PsiManager.getInstance(project).findFile(it)?.fileType
                type != null && !type.isBinary
            }
        // The action is hidden whenever it is disabled, rather than being shown greyed out.
        presentation.isVisible = presentation.isEnabled
        super.update(e)
    }
}
