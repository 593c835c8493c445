/*
 * Accepts every pending change for one file at once through the diff service. The action is
 * enabled only while that file is still valid and the service reports a pending diff for it.
 */
package com.github.cyvotia.diff.actions

import com.github.cyvotia.diff.BuiltInDiffService
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.VirtualFile

/**
 * Action to accept all changes (keep all)
 */
class AcceptAllChangesAction (
    private val file: VirtualFile,
    private val diffService: BuiltInDiffService
) : AnAction(
    "Keep All",
    "Keep all Copilot suggested changes",
    AllIcons.Actions.Checked
) {

    override fun actionPerformed(e: AnActionEvent) {
        diffService.acceptChanges(file)
    }

    override fun update(e: AnActionEvent) {
        // This is re-evaluated on each update, so the button greys out once the diff is resolved
        // or the file becomes invalid.
        e.presentation.isEnabled = file.isValid && diffService.hasPendingDiff(file)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
