package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.agent.workingSet.AgentFileInWorkingSetListener
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

/** Adds the chosen files (the editor's file, a tab's file, files in the project view) to the working set of the project's agent session. */
class WorkingSetAction : DumbAwareAction("Add File to Working Set") {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible =
            e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.any { !it.isDirectory } == true
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.filter { !it.isDirectory }?.forEach {
            AgentFileInWorkingSetListener.syncWorkingSetAddition(project, it)
        }
    }
}
