/*
 * Generates a commit message in the background from the changes currently included in the commit
 * UI, and turns the same action into a cancel button while that runs. update enables the action
 * only when the project has tracked changes or unversioned files, and shows the Suspend icon while
 * a run is active. actionPerformed either cancels the active run or captures the included changes,
 * starts a pooled task that calls GitCommitService, and stores the task's Future. The result comes
 * back through invokeLater, which writes the message or shows an error. Two per-project maps hold
 * the shared state: the generating flag and the running Future.
 */
package com.github.cyvotia.git

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/**
 * Implements DumbAware, so the action stays available while indexing runs.
 */
class GitCommitGenerateAction : AnAction(
    CopilotBundle.get("action.copilot.git.commit.generate.title"),
    CopilotBundle.get("action.copilot.git.commit.generate.description"),
    CopilotIcons.COPILOT
), DumbAware {

    /**
     * Per-project flag that is true while a generation runs; both update and actionPerformed read
     * it to choose between starting and cancelling.
     */
    private val generatingProjects = ConcurrentHashMap<Project, Boolean>()
    /**
     * Future of the active generation for each project; a finishing task removes only an entry
     * that still holds its own Future, so an older run cannot clear a newer run's token.
     */
    private val cancelTokens = ConcurrentHashMap<Project, Future<*>>()

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        e.presentation.isVisible = true

        val project = e.project ?: run {
            e.presentation.isEnabled = false
            return
        }

        // While generating, the icon becomes Suspend and isEnabled is left untouched, so a click
        // reaches the cancel branch in actionPerformed.
        if (generatingProjects[project] == true) {
            e.presentation.icon = AllIcons.Actions.Suspend
            return
        }

        val changeListManager = ChangeListManager.getInstance(project)
        val allChanges = changeListManager.allChanges
        // Example: with no tracked changes but one new unversioned file, hasChanges is true and
        // the action is enabled.
        val hasChanges = allChanges.isNotEmpty() || changeListManager.unversionedFilesPaths.isNotEmpty()

        e.presentation.isEnabled = hasChanges
        e.presentation.icon = CopilotIcons.COPILOT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val presentation = e.presentation

        // A second click while generating cancels the running request
        if (generatingProjects[project] == true) {
            // Interrupts the pooled task; its Future stays in cancelTokens, but the false flag
            // makes any late result return early at the check in the invokeLater block.
            cancelTokens[project]?.cancel(true)
            generatingProjects[project] = false
            presentation.icon = CopilotIcons.COPILOT
            CopilotNotificationUtils.showInfo(
                project,
                CopilotBundle.get("copilot.git.commit.generate.info.cancelled")
            )
            return
        }

        val commitWorkflowHandler = e.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER) as AbstractCommitWorkflowHandler<*, *>?
        val commitMessage = e.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL)
        if (commitWorkflowHandler == null || commitMessage == null) {
            CopilotNotificationUtils.showError(
                project,
                CopilotBundle.get("copilot.git.commit.generate.error.no.commit.message")
            )
            return
        }

        // The included changes and unversioned files are copied on the EDT before the background
        // thread starts, so generation works on a fixed snapshot.
        val capturedData = CapturedCommitData(
            commitWorkflowHandler.ui.includedChanges.toList(),
            commitWorkflowHandler.ui.includedUnversionedFiles.toList()
        )

        generatingProjects[project] = true
        presentation.icon = AllIcons.Actions.Suspend

        lateinit var token: Future<*>
        // token is lateinit because the closure refers to its own Future; actionPerformed and the
        // invokeLater block both run on the EDT, so the store into cancelTokens below completes
        // before the block reads token.
        token = ApplicationManager.getApplication().executeOnPooledThread {
            val gitService = project.service<GitCommitService>()
            val result = gitService.generateCommitMessage(capturedData)

            ApplicationManager.getApplication().invokeLater {
                // Only the run that still owns the entry and was not cancelled updates the UI.
                if (!cancelTokens.remove(project, token) || generatingProjects[project] != true) {
                    return@invokeLater
                }
                generatingProjects[project] = false
                presentation.icon = CopilotIcons.COPILOT
                when (result) {
                    is CommitMessageResult.Success -> {
                        commitMessage.setCommitMessage(result.message)
                        val key = "copilot.git.commit.generate.success"
                        CopilotNotificationUtils.showInfo(project, CopilotBundle.get(key))
                    }

                    is CommitMessageResult.Error -> {
                        // Error results carry a bundle key rather than text, so the message is
                        // localized here.
                        CopilotNotificationUtils.showError(
                            project,
                            CopilotBundle.get(result.errorMessageKey)
                        )
                    }
                }
            }
        }

        cancelTokens[project] = token
    }
}
