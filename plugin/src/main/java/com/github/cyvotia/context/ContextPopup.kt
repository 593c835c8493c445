package com.github.cyvotia.context

import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/**
 * The context picker of the agent input's attach button: files, folders and tools. Each pick
 * reaches [onItemSelected] as a file ("Add all open files" as one call per open file); files whose
 * URIs [getCurrentContextFiles] returns are not offered.
 */
class ContextPopup(
    private val project: Project,
    private val onItemSelected: (Any) -> Unit,
    private val getCurrentContextFiles: () -> Set<String>,
) {
    fun show(relativeTo: JComponent) {
        project.service<CopilotAgentInputContextService>().setContextItemUris(getCurrentContextFiles())
        FilesOnlyContextPopup(
            project = project,
            onItemSelected = { item -> item.virtualFile?.let(onItemSelected) },
            onActionSelected = { action -> (action as? AddAllOpenFiles)?.handleSelection(onItemSelected) },
        ).show(relativeTo)
    }
}
