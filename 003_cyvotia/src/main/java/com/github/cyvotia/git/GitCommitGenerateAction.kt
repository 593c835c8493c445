/*
 * Adds a commit-dialog action that asks GitCommitService for a generated message and writes it
 * into the commit message field. update enables the action only when the project has changes or
 * unversioned files. actionPerformed reads the commit workflow handler and message control from
 * the event's data context and runs the blocking generation on a pooled thread. It then returns to
 * the UI thread with invokeLater to fill the field or show a notification.
 */
package com.github.cyvotia.git

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler

class GitCommitGenerateAction : AnAction(
    CopilotBundle.get("copilot.git.commit.generate.title"),
    CopilotBundle.get("copilot.git.commit.generate.description"),
    CopilotIcons.COPILOT
), DumbAware {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        e.presentation.isVisible = true

        val project = e.project
        if (project == null) {
            e.presentation.isEnabled = false
            return
        }

        val changeListManager = ChangeListManager.getInstance(project)
        // Tracked changes and unversioned files both count, so new files alone enable the action;
        // with neither, it stays visible but disabled.
        val hasAvailableChanges = changeListManager.allChanges.isNotEmpty() ||
                changeListManager.unversionedFilesPaths.isNotEmpty()
        e.presentation.isEnabled = hasAvailableChanges
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Both values come from the commit UI's data context; outside it they are null and the
        // user gets an error instead.
        val workflowHandler = e.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER) as AbstractCommitWorkflowHandler<*, *>?
        val commitMessage = VcsDataKeys.COMMIT_MESSAGE_CONTROL.getData(e.dataContext) as CommitMessage?
        if (workflowHandler == null || commitMessage == null) {
            CopilotNotificationUtils.showError(
                project,
                CopilotBundle.get("copilot.git.commit.generate.error.no.commit.message")
            )
            return
        }

        // Generation blocks its caller, so it runs off the UI thread; the outcome is posted back
        // with invokeLater because setting the message and notifying touch the UI.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val result = project.service<GitCommitService>().generateCommitMessage(workflowHandler)
                ApplicationManager.getApplication().invokeLater {
                    when (result) {
                        is CommitMessageResult.Success -> {
                            commitMessage.setCommitMessage(result.message)
                            CopilotNotificationUtils.showInfo(
                                project,
                                CopilotBundle.get("copilot.git.commit.generate.success")
                            )
                        }

                        is CommitMessageResult.Error -> {
                            CopilotNotificationUtils.showError(project, CopilotBundle.get(result.errorMessageKey))
                        }
                    }
                }
            } catch (exception: Exception) {
                // generateCommitMessage catches its own exceptions, so this path covers failures
                // around it, such as the service lookup.
                ApplicationManager.getApplication().invokeLater {
                    CopilotNotificationUtils.showError(
                        project,
                        CopilotBundle.get("copilot.git.commit.generate.error")
                    )
                }
            }
        }
    }
}
