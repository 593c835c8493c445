/*
 * Passes each selected file to ChatReferenceAdditionListener.onReferenceAddition and then shows
 * the "GitHub Copilot Chat" tool window. The update method shows the action only when every
 * selected item is a non-directory file whose PSI file type is not binary.
 */
package com.github.cyvotia.chat.references

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager

class ReferenceAction : AnAction("Reference File in Chat") {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
        for (file in files) {
            ChatReferenceAdditionListener.onReferenceAddition(project, file)
        }

        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")
        toolWindow?.show()
    }

    override fun update(e: AnActionEvent) {
        val project = e.project ?: return
        val presentation = e.presentation
        val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
        // A file with no PSI file, and so a null file type, hides the action. An empty selection
        // passes all() as true. When there is no project or no file array, update returns before
        // super.update and leaves the presentation unchanged.
        presentation.isEnabledAndVisible = files.all {
            if (it.isDirectory) {
                return@all false
            }
            val fileType = PsiManager.getInstance(project).findFile(it)?.fileType
            fileType != null && !fileType.isBinary
        }
        super.update(e)
    }
}
