/*
 * Runs a Copilot review of the project's pending VCS changes from one action, which also cancels a
 * review that is already running. update sets visibility and enablement from the feature flag and
 * from whether any changed or unversioned file is outside content exclusion. It also swaps the
 * icon while a review is generating. actionPerformed moves the work onto the plugin's coroutine
 * scope for the project, asks CodeReviewService for comments, opens them inline and reports the
 * outcome in a notification. ActivityTracker bumps around the work make the platform re-run
 * update, so the icon follows the generating state.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class CodeChangesReviewAction : AnAction(
    CopilotBundle.get("action.copilot.codeReview.text"),
    CopilotBundle.get("action.copilot.codeReview.description"),
    CopilotIcons.CodeReview
) {
    private val log: Logger = GitHubLogger(CodeChangesReviewAction::class.java)
    private val contentExclusionService: ContentExclusionStatusService = ContentExclusionStatusService()

    /**
     * update runs on a background thread, so scanning every change and unversioned path does not
     * block the UI thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // If the plugin has no coroutine scope for this project, the click does nothing; otherwise
        // the review runs off the action thread.
        CopilotPluginService.getCoroutineScope(project)?.launch {
            actionPerformed(project)
        }
    }

    private suspend fun actionPerformed(project: Project) {
        val codeReviewService = project.service<CodeReviewService>()
        // The same action toggles, so a click during generation only cancels and never starts a
        // second review.
        if (codeReviewService.isGenerating()) {
            // If currently generating, cancel the review
            codeReviewService.cancelReview()
            ActivityTracker.getInstance().inc()
            return
        }


        // Bumping the tracker before the long call lets update run again and show the Suspend icon
        // while the review is in progress.
        ActivityTracker.getInstance().inc()

        try {
            val changesReviewResponse = codeReviewService.generateCodeReview()
            if (changesReviewResponse.isNotEmpty()) {
                InlineCodeReviewService.openInlineReview(changesReviewResponse, project)
                CopilotNotificationUtils.showInfo(
                    project,
                    "Code changes review completed with ${changesReviewResponse.size} comments.",
                    timeoutMs = 3000
                )
            } else {
                CopilotNotificationUtils.showInfo(project, "No Comments for the code changes.", timeoutMs = 3000)
            }
        } catch (e: CancellationException) {
            // Cancellation of the review arrives as CancellationException and is reported as a
            // notice rather than logged as an error.
            CopilotNotificationUtils.showInfo(
                project,
                "Code review generation cancelled.",
                timeoutMs = 3000
            )
        } catch (e: Exception) {
            log.error("Error generating code review", e)
            CopilotNotificationUtils.showError(
                project,
                "Error generating changes review: ${e.message}.",
                timeoutMs = 5000
            )
        } finally {
            // Runs on every outcome, so the icon returns to normal after success, cancellation or
            // failure.
            ActivityTracker.getInstance().inc()
        }
    }

    override fun update(event: AnActionEvent) {
        // Check if feature is enabled first
        if (!Utils.isCodeReviewFeatureEnabled()) {
            event.presentation.isEnabledAndVisible = false
            return
        }

        val project = event.project ?: run {
            event.presentation.isEnabled = false
            return
        }
        
        // Make action visible when feature is enabled
        event.presentation.isVisible = true

        val codeReviewService = project.service<CodeReviewService>()
        val isGenerating = codeReviewService.isGenerating()

        // Check if there are any code changes available
        val changeListManager = ChangeListManager.getInstance(project)
        val hasChanges = changeListManager.allChanges
            .any { change ->
                val uri = change.virtualFile?.uri
                // A change whose file has no URI still counts as reviewable, and any other change
                // counts only when it is not excluded, so one such file is enough to enable the
                // action.
                uri == null || uri.let { !contentExclusionService.isExcluded(it) }
            }
        val hasUnversionedFiles = changeListManager.unversionedFilesPaths
            .any { filePath ->
                val uri = filePath.virtualFile?.uri
                uri == null || uri.let { !contentExclusionService.isExcluded(it) }
            }
        val hasAvailableChanges = hasChanges || hasUnversionedFiles

        // When nothing is reviewable, the action stays visible but disabled.
        event.presentation.isEnabled = hasAvailableChanges

        // Change icon to indicate generating state
        event.presentation.icon = if (isGenerating) {
            AllIcons.Actions.Suspend
        } else {
            CopilotIcons.CodeReview  // CodeReview icon for normal state
        }
    }
}
