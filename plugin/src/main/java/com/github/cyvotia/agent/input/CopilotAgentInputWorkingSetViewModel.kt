/*
 * Connects the agent-mode working set to the diff services, and removes items only when those
 * services report back. The subscription drops an item when its changes are accepted or discarded.
 * It also drops an item when a diff completes and neither service still holds a pending diff for
 * that file. The show, accept and discard calls go to the built-in or the inline service, chosen
 * by the current diff mode. A file that is no longer valid is removed at once and is not sent to
 * either service.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.diff.DiffEventListener
import com.github.cyvotia.diff.DiffMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * ViewModel for agent mode working set.
 *
 * Uses diff service to show diffs and handle accept/discard decisions.
 */
class CopilotAgentInputWorkingSetViewModel(project: Project) : AbstractCopilotWorkingSetViewModel(project) {

    init {
        // Connecting with the project as parent ties the subscription's lifetime to the project,
        // so the listener is dropped when the project is disposed.
        project.messageBus.connect(project).subscribe(DiffEventListener.TOPIC, object : DiffEventListener {

            override fun onChangesAccepted(file: VirtualFile) {
                resolveItemUpdates(file)
                removeItem(file)
            }

            override fun onChangesDiscarded(file: VirtualFile) {
                resolveItemUpdates(file)
                removeItem(file)
            }

            override fun onDiffCompleted(file: VirtualFile) {
                // Both services are checked, whatever mode is set, so the item stays while either
                // one still holds a pending diff for the file.
                if (!diffService.hasPendingDiff(file) && !builtInDiffService.hasPendingDiff(file)) {
                    resolveItemUpdates(file)
                    removeItem(file)
                }
            }
        })
    }

    override fun showDiff(file: VirtualFile, forceNewDiffView: Boolean) {
        if (!file.isValid) {
            removeItem(file)
            return
        }

        val item = items.firstOrNull { it.file == file } ?: return
        // An item whose content is null shows no diff and does not schedule auto-approval.
        val content = item.content ?: return

        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.showDiff(file, content, forceNewDiffView = forceNewDiffView)
            DiffMode.INLINE -> diffService.showDiff(file, content, forceNewDiffView = forceNewDiffView)
        }

        // Auto-approval is scheduled only after a diff was actually sent to one of the services.
        scheduleAutoApproval(file)
    }

    override fun acceptChanges(file: VirtualFile) {
        if (!file.isValid) {
            removeItem(file)
            return
        }

        // The item is not removed here; removal waits for the service to fire onChangesAccepted.
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.acceptChanges(file)
            DiffMode.INLINE -> diffService.acceptChanges(file)
        }
    }

    override fun discardChanges(file: VirtualFile) {
        if (!file.isValid) {
            removeItem(file)
            return
        }

        // As with accept, the item is removed only through the onChangesDiscarded event.
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.discardChanges(file)
            DiffMode.INLINE -> diffService.discardChanges(file)
        }
    }
}
