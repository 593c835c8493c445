/*
 * Turns review requests into agent commands and gathers the comments the agent sends back. The
 * snippet and changes entry points each build a list of CodeReviewCommand and pass it to review.
 * For snippets the list comes from clamped line ranges; for changes it covers each file's
 * first-to-last differing lines. review runs the commands on the IO dispatcher in the service's
 * coroutine scope and flattens their comments. The reviews map holds the running job per key, and
 * the job registered there decides both isGenerating and what cancelReview stops.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeReviewCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeSnippet
import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewComment
import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewDocument
import com.github.cyvotia.chat.conversation.agent.rpc.command.Selection
import com.github.cyvotia.lang.LanguageInfoManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.jetbrains.concurrency.await
import java.util.concurrent.ConcurrentHashMap

/**
 * Asks the agent to review code ("copilot/codeReview"): code snippets, or the uncommitted changes of
 * the project. One review runs per key at a time; cancelling a key makes its caller's call throw
 * CancellationException.
 */
@Service(Service.Level.PROJECT)
class CodeReviewService(private val project: Project, private val coroutineScope: CoroutineScope) {
    /**
     * Running review per key (SNIPPETS or CHANGES); an entry leaves the map through cancelReview
     * or when its own review ends, so isGenerating reads false after either.
     */
    private val reviews = ConcurrentHashMap<String, Deferred<List<ReviewComment>>>()
    private val contentExclusionService = ContentExclusionStatusService()

    /**
     * A missing key, or a job that has completed or been cancelled, gives false.
     */
    fun isGenerating(key: String = CHANGES): Boolean = reviews[key]?.isActive == true

    /**
     * Removing before cancelling leaves nothing for review's finally to remove; the awaiting
     * caller then gets CancellationException from await.
     */
    fun cancelReview(key: String = CHANGES) {
        reviews.remove(key)?.cancel()
    }

    suspend fun generateCodeSnippetReview(snippets: List<CodeSnippet>): List<ReviewComment> =
        review(SNIPPETS) { snippets.mapNotNull { readAction { snippetCommand(it) } } }

    /** Reviews the changed lines of every changed or unversioned file that is not content-excluded. */
    suspend fun generateCodeReview(): List<ReviewComment> = review(CHANGES) { changesCommands() }

    /**
     * Commands run one after another, not in parallel: flatMap awaits each agent promise before
     * sending the next command, so the comments keep command order.
     */
    private suspend fun review(key: String, commands: suspend () -> List<CodeReviewCommand>): List<ReviewComment> {
        val review = coroutineScope.async(Dispatchers.IO) {
            commands().flatMap { command ->
                val promise = CopilotAgentProcessService.getInstance().executeCommand(command)
                try {
                    promise.await()?.comments ?: emptyList()
                } catch (e: CancellationException) {
                    // If the job is cancelled while waiting on the agent, the agent-side promise
                    // is cancelled too, and the rethrow lets the job end as cancelled.
                    promise.cancel()
                    throw e
                }
            }
        }
        // put returns the job stored before under the same key, which is cancelled, so a second
        // review with one key stops the first and the first caller's await throws.
        reviews.put(key, review)?.cancel()
        try {
            return review.await()
        } finally {
            // Two-argument remove deletes the entry only if it still holds this job, so a newer
            // review that replaced it under the same key stays registered.
            reviews.remove(key, review)
        }
    }

    private fun snippetCommand(snippet: CodeSnippet): CodeReviewCommand? {
        val file = VirtualFileManager.getInstance().findFileByUrl(snippet.url)
        val text = file?.let { FileDocumentManager.getInstance().getDocument(it)?.text }
        if (file == null || text == null) return null
        val lines = text.lines()
        val startLine = (snippet.startLine - 1).coerceIn(0, lines.size - 1)
        val endLine = (snippet.endLine - 1).coerceIn(startLine, lines.size - 1)
        return command(file, text, startLine, endLine, lines[endLine].length)
    }

    /**
     * Each changed file is paired with its text before the change; a missing before revision, or
     * one whose content fails to load, compares against "", so every line counts as changed.
     * Unversioned files also compare against "". Content-excluded URIs are dropped before any
     * document is read.
     */
    private suspend fun changesCommands(): List<CodeReviewCommand> {
        val changeListManager = ChangeListManager.getInstance(project)
        val changed = changeListManager.allChanges.mapNotNull { change ->
            val file = change.virtualFile ?: return@mapNotNull null
            file to (runCatching { change.beforeRevision?.content }.getOrNull() ?: "")
        }
        val unversioned = changeListManager.unversionedFilesPaths.mapNotNull { path -> path.virtualFile?.let { it to "" } }
        return (changed + unversioned)
            .filter { (file, _) -> !contentExclusionService.isExcluded(file.uri) }
            .mapNotNull { (file, before) -> readAction { changeCommand(file, before) } }
    }

    /** The changed lines of [file]: from the first to the last line that differs from [before]. */
    private fun changeCommand(file: VirtualFile, before: String): CodeReviewCommand? {
        // A file with no document is skipped.
        val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: return null
        val lines = text.lines()
        val oldLines = before.lines()
        var first = 0
        // first ends as the count of leading lines equal in both texts.
        while (first < lines.size && first < oldLines.size && lines[first] == oldLines[first]) first++
        var last = lines.size - 1
        var oldLast = oldLines.size - 1
        // Trims equal trailing lines from both texts, never past first, so [first, last] covers
        // every differing line of the current text. Example: old a,b,c and new a,x,c give first 1
        // and last 1.
        while (last >= first && oldLast >= first && lines[last] == oldLines[oldLast]) {
            last--
            oldLast--
        }
        // first passes last when lines were only removed or nothing changed, e.g. old a,b,c and
        // new a,c give first 1 and last 0; an empty document also yields no command.
        if (first > last || text.isEmpty()) return null
        return command(file, text, first, last, lines[last].length)
    }

    private fun command(file: VirtualFile, text: String, startLine: Int, endLine: Int, endCharacter: Int) = CodeReviewCommand(
        ReviewDocument(file.uri, text, LanguageInfoManager.findFallback(file).getVSCodeIdWithFallback(), 0),
        Selection(Position(startLine, 0), Position(endLine, endCharacter)),
    )

    companion object {
        const val SNIPPETS = "snippets"
        const val CHANGES = "changes"
    }
}
