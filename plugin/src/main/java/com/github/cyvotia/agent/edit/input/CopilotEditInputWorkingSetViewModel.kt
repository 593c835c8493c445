package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.diff.DiffEventListener
import com.github.cyvotia.diff.DiffMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * View model of an edit session's working set: the files the user chose for the next request. A file's proposed
 * changes are shown, kept or undone through the diff service of the chosen diff mode; once resolved the file stays in
 * the working set until the user removes it.
 */
class CopilotEditInputWorkingSetViewModel(project: Project) : AbstractCopilotWorkingSetViewModel(project) {

    init {
        project.messageBus.connect(this).subscribe(DiffEventListener.TOPIC, object : DiffEventListener {
            override fun onChangesAccepted(file: VirtualFile) = resolveItemUpdates(file)

            override fun onChangesDiscarded(file: VirtualFile) = resolveItemUpdates(file)

            override fun onDiffCompleted(file: VirtualFile) {
                if (!diffService.hasPendingDiff(file) && !builtInDiffService.hasPendingDiff(file)) {
                    resolveItemUpdates(file)
                }
            }
        })
    }

    override fun showDiff(file: VirtualFile, forceNewDiffView: Boolean) {
        if (!file.isValid) {
            removeItem(file)
            return
        }
        val content = items.firstOrNull { it.file == file && it.updated }?.content ?: return
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.showDiff(file, content, forceNewDiffView = forceNewDiffView)
            DiffMode.INLINE -> diffService.showDiff(file, content, forceNewDiffView = forceNewDiffView)
        }
    }

    override fun acceptChanges(file: VirtualFile) {
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.acceptChanges(file)
            DiffMode.INLINE -> diffService.acceptChanges(file)
        }
    }

    override fun discardChanges(file: VirtualFile) {
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.discardChanges(file)
            DiffMode.INLINE -> diffService.discardChanges(file)
        }
    }
}
