/*
 * Adapts the shared file search popup for picking context files, and forwards each chosen file to
 * the onFileAddition callback.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.FileSearchPopupController
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ContextFilePopupController(
    private val project: Project,
    getCurrentContextFiles: () -> List<VirtualFile>,
    private val onFileAddition: (VirtualFile) -> Unit,
    configuration: FileSearchPopupController.Configuration = FileSearchPopupController.Configuration(),
) : FileSearchPopupController(project, getCurrentContextFiles, configuration) {
    /**
     * The callback runs once per file, in list order. An empty list does nothing.
     */
    override fun onFilesAddition(files: List<VirtualFile>) = files.forEach(onFileAddition::invoke)
}
