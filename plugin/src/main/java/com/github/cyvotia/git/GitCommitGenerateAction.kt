/*
 * Toggle action in the commit dialog that asks GitCommitService for a commit message and writes it
 * into the message field. Pressing it again while a request runs cancels that request. Per-project
 * state lives in two maps: a generating flag that drives the Suspend icon, and the running Job
 * that a second click cancels. The included changes are snapshotted before a coroutine in the
 * project's plugin scope calls the service, and the result is applied back on the EDT.
 */
package com.github.cyvotia.git

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GitCommitGenerateAction : AnAction(
    CopilotBundle.get("action.copilot.git.commit.generate.title"),
    CopilotBundle.get("action.copilot.git.commit.generate.description"),
    CopilotIcons.COPILOT
), DumbAware {

    /**
     * One action instance serves every open project, so the flag is keyed by project. True means a
     * request is in flight, while absent or false means idle.
     */
    private val generatingProjects = ConcurrentHashMap<Project, Boolean>()
    /**
     * Holds the Job that a second click cancels. The entry is removed when the job completes,
     * whether it finishes normally or is cancelled.
     */
    private val cancelTokens = ConcurrentHashMap<Project, Job>()

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        e.presentation.isVisible = true
        // Without a project the action is shown but disabled.
        val project = e.project ?: run {
            e.presentation.isEnabled = false
            return
        }
        // While generating, the change check is skipped and the Suspend icon signals that a click
        // will cancel.
        if (generatingProjects[project] == true) {
            e.presentation.icon = AllIcons.Actions.Suspend
            return
        }
        val changeListManager = ChangeListManager.getInstance(project)
        // Unversioned files count as well, so a repository with only new files still enables the
        // action.
        val hasAvailableChanges = changeListManager.allChanges.isNotEmpty() || changeListManager.unversionedFilesPaths.isNotEmpty()
        e.presentation.isEnabled = hasAvailableChanges
        e.presentation.icon = CopilotIcons.COPILOT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val presentation = e.presentation
        
        // If already generating, cancel it
        if (generatingProjects[project] == true) {
            // The flag and icon are reset right away rather than waiting for the cancelled job to
            // finish.
            cancelTokens[project]?.cancel()
            generatingProjects[project] = false
            presentation.icon = CopilotIcons.COPILOT
            CopilotNotificationUtils.showInfo(project, CopilotBundle.get("copilot.git.commit.generate.info.cancelled"))
            return
        }
        
        // Both values come from the commit dialog's data context. When they are absent, the user
        // sees an error and nothing is launched.
        val handler = e.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER) as AbstractCommitWorkflowHandler<*, *>?
        val commitMessage = e.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL) as CommitMessage?
        if (handler == null || commitMessage == null) {
            CopilotNotificationUtils.showError(project, CopilotBundle.get("copilot.git.commit.generate.error.no.commit.message"))
            return
        }
        // The included changes are copied now, so later edits to the dialog's selection do not
        // affect the running request.
        val capturedData = CapturedCommitData(
            handler.ui.includedChanges.toList(),
            handler.ui.includedUnversionedFiles.toList()
        )

        // The flag is set before launching, so a quick second click is treated as a cancel.
        generatingProjects[project] = true
        presentation.icon = AllIcons.Actions.Suspend
        
        // Without a coroutine scope nothing is launched, so the in-progress state set above is
        // rolled back.
        val scope = CopilotPluginService.getCoroutineScope(project) ?: run {
            generatingProjects[project] = false
            presentation.icon = CopilotIcons.COPILOT
            return
        }
        
        val job = scope.launch {
            val service = project.service<GitCommitService>()
            val result = service.generateCommitMessage(capturedData)

            // The flag, the icon and the commit message field are updated only on the EDT.
            withContext(Dispatchers.EDT) {
                generatingProjects[project] = false
                presentation.icon = CopilotIcons.COPILOT

                when (result) {
                    is CommitMessageResult.Success -> {
                        commitMessage.commitMessage = result.message
                        CopilotNotificationUtils.showInfo(project, CopilotBundle.get("copilot.git.commit.generate.success"))
                    }

                    is CommitMessageResult.Error -> {
                        CopilotNotificationUtils.showError(project, CopilotBundle.get(result.errorMessageKey))
                    }
                }
            }
        }.also { launched ->
            // The token is removed on any completion, so the map does not keep finished jobs.
            launched.invokeOnCompletion {
                cancelTokens.remove(project, launched)
            }
        }
        
        // The job is stored so that a later click on this project can cancel it.
        cancelTokens[project] = job
    }
}
