/*
 * Runs a code review on the editor's selection, or on the whole document when nothing is selected,
 * and reports progress and results through notifications. actionPerformed captures the project and
 * editor on the event thread, then hands off to a coroutine that builds one CodeSnippet under a
 * read action and calls CodeReviewService under the "snippets" key. Non-empty results open in the
 * inline review view. update decides availability by checking, in order, the feature switch,
 * project, editor, content exclusion and document length.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeSnippet
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.ide.ActivityTracker
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Action to request a code review for the selected code, or the whole file when nothing is selected.
 */
class CodeSnippetsReviewAction : AnAction(
    CopilotBundle.get("action.copilot.codeSnippetsReview.text"),
    CopilotBundle.get("action.copilot.codeSnippetsReview.description"),
    CopilotIcons.CodeReview,
) {
    /**
     * Display time for the info notifications; the error notification uses its own longer 5000 ms.
     */
    private val DEFAULT_TIMEOUT_MS = 3000
    private val contentExclusionStatusService = ContentExclusionStatusService()

    private val log: Logger = GitHubLogger(CodeSnippetsReviewAction::class.java)

    /**
     * update runs on a background thread, so it must not rely on UI-thread-only state.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    /**
     * The editor is resolved here, from the event data or else the selected text editor, because
     * the event's data context is not meant to be used from the coroutine later.
     */
    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return

        // Get editor before launching coroutine
        val editor = event.getData(CommonDataKeys.EDITOR)
            ?: FileEditorManager.getInstance(project).selectedTextEditor
            ?: return

        // When the project has no coroutine scope the action silently does nothing.
        CopilotPluginService.getCoroutineScope(project)?.launch {
            actionPerformed(project, editor)
        }
    }

    private suspend fun actionPerformed(project: Project, editor: Editor) {
        val reviewService = project.service<CodeReviewService>()

        // Any review still running under "snippets" is cancelled first, so at most one snippet
        // review runs at a time.
        if (reviewService.isGenerating("snippets")) {
            reviewService.cancelReview("snippets")
        }
        // Editor and document state is read inside a read action. The selection branch always
        // yields a snippet; only the whole-document branch can yield null.
        val snippet = ApplicationManager.getApplication().runReadAction<CodeSnippet?> {
            val hasSelection = editor.selectionModel.hasSelection()
            if (hasSelection) {
                val startOffset = editor.selectionModel.selectionStart
                val endOffset = editor.selectionModel.selectionEnd
                // getLineNumber is zero-based, so one is added to give one-based lines; a
                // selection starting at offset 0 gives startLine 1.
                val startLine = editor.document.getLineNumber(startOffset) + 1
                val endLine = editor.document.getLineNumber(endOffset) + 1
                val content = editor.selectionModel.selectedText ?: ""
                val virtualFile = editor.virtualFile
                // Without a virtual file, url and path fall back to empty strings.
                val url = virtualFile?.url ?: ""
                val path = virtualFile?.path ?: ""
                CodeSnippet(url, path, content, startLine, endLine)
            } else {
                val content = editor.document.text
                // An empty document gives null, which leads to the "No code to review." message
                // below.
                if (content.isEmpty()) return@runReadAction null

                val totalLines = editor.document.lineCount
                val virtualFile = editor.virtualFile
                val url = virtualFile?.url ?: ""
                val path = virtualFile?.path ?: ""
                CodeSnippet(url, path, content, 1, totalLines)
            }
        }

        if (snippet == null) {
            CopilotNotificationUtils.showInfo(
                project,
                "No code to review.",
                timeoutMs = DEFAULT_TIMEOUT_MS,
            )
            return
        }

        val snippets = listOf(snippet)

        val progressNotification = CopilotNotifications.createFullContentNotification(
            CopilotBundle.get("copilot.notification.title"),
            "Generating code review...",
            NotificationType.INFORMATION,
            false
        )

        progressNotification.setImportant(true)
        // Cancel starts a new coroutine that cancels the "snippets" review; the
        // CancellationException handler below turns that into an info message.
        progressNotification.addAction(object : AnAction("Cancel") {
            override fun actionPerformed(e: AnActionEvent) {
                CopilotPluginService.getCoroutineScope(project)?.launch {
                    reviewService.cancelReview("snippets")
                }
            }
        })
        progressNotification.notify(project)

        try {
            val comments = reviewService.generateCodeSnippetReview(snippets)

            // An empty comment list is reported as no comments instead of opening an empty inline
            // review.
            if (comments.isNotEmpty()) {
                InlineCodeReviewService.openInlineReview(comments, project)
                CopilotNotificationUtils.showInfo(
                    project,
                    "Code review completed.",
                    timeoutMs = DEFAULT_TIMEOUT_MS,
                )
            } else {
                CopilotNotificationUtils.showInfo(
                    project,
                    "No comments for the code.",
                    timeoutMs = DEFAULT_TIMEOUT_MS,
                )
            }
        } catch (_: CancellationException) {
            CopilotNotificationUtils.showInfo(
                project,
                "Code review cancelled",
                timeoutMs = DEFAULT_TIMEOUT_MS,
            )
        } catch (e: Exception) {
            log.error("Error generating code review", e)
            CopilotNotificationUtils.showError(
                project,
                "Error generating code review: ${e.message}.",
                timeoutMs = 5000,
            )
        } finally {
            // Runs after every outcome, so the progress notification never outlives the review.
            progressNotification.expire()
            // Bumping the activity counter makes the IDE re-run update for actions.
            ActivityTracker.getInstance().inc()
        }
    }

    override fun update(event: AnActionEvent) {
        // With the feature off, the action is hidden entirely, not just disabled.
        if (!Utils.isCodeReviewFeatureEnabled()) {
            event.presentation.isEnabledAndVisible = false
            return
        }

        val project = event.project ?: run {
            event.presentation.isEnabled = false
            return
        }

        val editor = event.getData(CommonDataKeys.EDITOR)
            ?: FileEditorManager.getInstance(project).selectedTextEditor ?: run {
                event.presentation.isEnabled = false
                return
            }

        // Files without a URI skip the exclusion check and stay eligible.
        val fileUri = editor.virtualFile?.uri
        if (fileUri != null && contentExclusionStatusService.isExcluded(fileUri)) {
            event.presentation.isEnabled = false
            return
        }

        // Enabled only when the document has text, whether or not there is a selection.
        val hasContent = editor.document.textLength > 0
        event.presentation.isEnabled = hasContent
    }
}
