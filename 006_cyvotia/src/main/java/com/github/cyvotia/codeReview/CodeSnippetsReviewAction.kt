/*
 * Sends either the editor selection or the whole text of one chosen file for code review, then
 * shows the returned comments inline. The public actionPerformed resolves the file, then starts a
 * coroutine that finds or opens a text editor for it, builds one CodeSnippet under a read action,
 * and awaits CodeReviewService while a progress notification with a Cancel button is shown. update
 * decides visibility and enablement from the feature flag, a single non-directory selection, an
 * available editor, content exclusion and non-empty text. All runs share the "snippets" key in
 * CodeReviewService, so starting a review cancels any one still running.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeSnippet
import com.github.cyvotia.chat.window.actions.ContextMenuTelemetry
import com.github.cyvotia.contentexclusion.ContentExclusionStatusService
import com.github.cyvotia.contentexclusion.isFileEnabled
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CodeSnippetsReviewAction :
    AnAction(
        CopilotBundle.get("action.copilot.codeSnippetsReview.text"),
        CopilotBundle.get("action.copilot.codeSnippetsReview.description"),
        CopilotIcons.CodeReview,
    ) {
    /**
     * Display time in milliseconds for the info notifications; the error notification uses its own
     * 5000.
     */
    private val defaultTimeoutMs = 3000
    private val log: Logger = GitHubLogger(CodeSnippetsReviewAction::class.java)

    /**
     * BGT makes the platform call update on a background thread instead of the EDT.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(event: AnActionEvent) {
        ContextMenuTelemetry.trackActionClicked(event, "CodeSnippetsReview")
        // Without a project or a plugin coroutine scope, the click does nothing.
        val project = event.project ?: return
        // The file is resolved from the event here, before launching, so the coroutine only works
        // with the already-resolved file.
        val selectedFile = getSelectedFile(event)
        val coroutineScope = CopilotPluginService.getCoroutineScope(project) ?: return

        coroutineScope.launch {
            selectedFile?.let { file ->
                val editor = getOrOpenEditor(file, project)
                editor?.let {
                    actionPerformed(project, it)
                }
            }
        }
    }

    /**
     * Yields a file only when exactly one item is selected and it is not a directory; zero,
     * several or a folder give null, which also hides the action in update.
     */
    private fun getSelectedFile(event: AnActionEvent): VirtualFile? {
        val virtualFiles = event.getData(LangDataKeys.VIRTUAL_FILE_ARRAY)
        return if (virtualFiles?.size == 1 && !virtualFiles[0].isDirectory) virtualFiles[0] else null
    }

    private suspend fun getOrOpenEditor(
        virtualFile: VirtualFile,
        project: Project,
    ): Editor? {
        val fileEditorManager = FileEditorManager.getInstance(project)
        // Returns null, and so skips the review, when no Document can be obtained for the file.
        val doc =
            ApplicationManager
                .getApplication()
                .runReadAction(
                    Computable {
                        FileDocumentManager.getInstance().getDocument(virtualFile)
                    },
                ) ?: return null

        val existingEditor =
            ApplicationManager.getApplication().runReadAction(
                Computable {
                    // Reuses any open text editor already showing the same document, so a
                    // selection the user made there is what gets reviewed.
                    fileEditorManager.allEditors
                        .mapNotNull { (it as? TextEditor)?.editor }
                        .firstOrNull { it.document == doc }
                },
            )

        val editor =
            existingEditor ?: withContext(Dispatchers.EDT) {
                // Otherwise the file is opened with focus on the EDT and the first text editor is
                // taken; if none of the opened editors is a TextEditor, the result is null and no
                // review starts.
                fileEditorManager.openFile(virtualFile, true).firstNotNullOfOrNull { (it as? TextEditor)?.editor }
            }

        // Set markdown files to editor-only mode to hide preview tabs
        editor?.let {
            // Runs for both reused and newly opened editors, on the EDT because it changes editor
            // layout.
            withContext(Dispatchers.EDT) {
                val fileEditors = fileEditorManager.getEditors(virtualFile)
                switchMarkdownToEditorMode(virtualFile, fileEditors.toList())
            }
        }

        return editor
    }

    /**
     * Matches only the extensions md and markdown, ignoring case, so "README.MD" qualifies; other
     * files and editors that are not TextEditorWithPreview are left as they are.
     */
    private fun switchMarkdownToEditorMode(
        virtualFile: VirtualFile,
        fileEditors: List<FileEditor>,
    ) {
        val extension = virtualFile.extension
        val isMarkdownFile = extension?.lowercase() in listOf("md", "markdown")

        if (isMarkdownFile) {
            fileEditors.forEach { fileEditor ->
                // Use setLayout method on TextEditorWithPreview
                (fileEditor as? TextEditorWithPreview)?.setLayout(TextEditorWithPreview.Layout.SHOW_EDITOR)
            }
        }
    }

    private suspend fun actionPerformed(
        project: Project,
        editor: Editor,
    ) {
        val reviewService = project.service<CodeReviewService>()
        // Cancels an earlier snippet review that is still generating, so only one runs at a time.
        if (reviewService.isGenerating("snippets")) {
            reviewService.cancelReview("snippets")
        }

        val snippet =
            ApplicationManager.getApplication().runReadAction(
                Computable {
                    val hasSelection = editor.selectionModel.hasSelection()
                    if (hasSelection) {
                        val startOffset = editor.selectionModel.selectionStart
                        val endOffset = editor.selectionModel.selectionEnd
                        // getLineNumber is zero-based, so +1 gives one-based lines; a selection
                        // starting on the third line yields 2 + 1 = 3. A selection ending just
                        // after a newline has its end offset on the next line, which is then
                        // counted.
                        val startLine = editor.document.getLineNumber(startOffset) + 1
                        val endLine = editor.document.getLineNumber(endOffset) + 1
                        // With no backing virtual file, url and path become empty strings.
                        CodeSnippet(
                            editor.virtualFile?.url ?: "",
                            editor.virtualFile?.path ?: "",
                            editor.selectionModel.selectedText ?: "",
                            startLine,
                            endLine,
                        )
                    } else {
                        val content = editor.document.text
                        // Only an empty document produces null, which leads to the "No code to
                        // review." notice below.
                        if (content.isEmpty()) return@Computable null
                        val totalLines = editor.document.lineCount
                        CodeSnippet(
                            editor.virtualFile?.url ?: "",
                            editor.virtualFile?.path ?: "",
                            content,
                            1,
                            totalLines,
                        )
                    }
                },
            )

        if (snippet == null) {
            CopilotNotificationUtils.showInfo(project, "No code to review.", defaultMs = defaultTimeoutMs)
            return
        }

        val snippets = listOf(snippet)

        // Create and show progress notification
        val progressNotification =
            CopilotNotifications
                .createFullContentNotification(
                    CopilotBundle.get("copilot.notification.title"),
                    "Generating code review...",
                    com.intellij.notification.NotificationType.INFORMATION,
                    false,
                ).apply {
                    isImportant = true
                    // The notification callback is not suspending, so cancellation is launched on
                    // the project coroutine scope.
                    addAction(
                        object : AnAction("Cancel") {
                            override fun actionPerformed(e: AnActionEvent) {
                                CopilotPluginService.getCoroutineScope(project)?.launch {
                                    reviewService.cancelReview("snippets")
                                }
                            }
                        },
                    )
                    notify(project)
                }

        try {
            // Suspends until the service returns comments, is cancelled, or throws.
            val comments = reviewService.generateCodeSnippetReview(snippets)
            if (comments.isNotEmpty()) {
                InlineCodeReviewService.openInlineReview(comments, project)
                CopilotNotificationUtils.showInfo(project, "Code review completed.", defaultMs = defaultTimeoutMs)
            } else {
                CopilotNotificationUtils.showInfo(project, "No comments for the code.", defaultMs = defaultTimeoutMs)
            }
        } catch (_: java.util.concurrent.CancellationException) {
            CopilotNotificationUtils.showInfo(project, "Code review cancelled", defaultMs = defaultTimeoutMs)
        } catch (ex: Exception) {
            // Any other failure is logged and its message is shown for 5 seconds.
            log.error("Error generating code review", ex)
            CopilotNotificationUtils.showError(
                project,
                "Error generating code review: ${ex.message}.",
                timeoutMs = 5000,
            )
        } finally {
            // Always expire the notification when done
            progressNotification.expire()
            // Bumping ActivityTracker prompts the platform to re-run action updates so
            // presentations refresh.
            ActivityTracker.getInstance().inc()
        }
    }

    /**
     * A disabled feature or a missing single-file selection hides the action; a missing project or
     * editor, or an excluded file, only disables it and leaves it visible.
     */
    override fun update(event: AnActionEvent) {
        // Check if code-review feature is enabled
        if (!Utils.isCodeReviewFeatureEnabled()) {
            event.presentation.isEnabledAndVisible = false
            return
        }

        val project = event.project
        if (project == null) {
            event.presentation.isEnabled = false
            return
        }

        val selectedFile = getSelectedFile(event)
        if (selectedFile == null) {
            event.presentation.isEnabledAndVisible = false
            return
        }

        val editor =
            event.getData(CommonDataKeys.EDITOR) ?: FileEditorManager
                .getInstance(project)
                .selectedTextEditor
        if (editor == null) {
            event.presentation.isEnabled = false
            return
        }

        if (!contentExclusionStatusService.isFileEnabled(selectedFile)) {
            event.presentation.isEnabled = false
            return
        }

        val hasContent = editor.document.textLength > 0
        event.presentation.isEnabled = hasContent

        // Track when action is shown
        if (event.presentation.isVisible) {
            ContextMenuTelemetry.trackActionShown(event, "CodeSnippetsReview")
        }
    }

    /**
     * Looked up on every access rather than stored in a field.
     */
    private val contentExclusionStatusService: ContentExclusionStatusService
        get() = ContentExclusionStatusService.getInstance()
}
