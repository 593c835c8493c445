/*
 * Specializes the file search popup for the working set: files picked in the popup are pushed into
 * the working set one at a time through AgentFileInWorkingSetListener.
 */
package com.github.cyvotia.agent.workingSet

import com.github.cyvotia.agent.ui.FileSearchPopupController
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class WorkingSetPopupController(
    private val project: Project,
    getCurrentWorkingSet: () -> List<VirtualFile>,
    configuration: FileSearchPopupController.Configuration = FileSearchPopupController.Configuration()
) : FileSearchPopupController(project, getCurrentWorkingSet, configuration) {

    override fun onFilesAddition(files: List<VirtualFile>) {
        // One sync call per file, in list order; an empty list makes no calls.
        files.forEach { file ->
            AgentFileInWorkingSetListener.syncWorkingSetAddition(project, file)
        }
    }
}
