package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.application
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow

internal object OpenFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "open_file"

    override val toolDefinition by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description =
                "Opens an existing file in the IDE editor with optional preview mode. " +
                    "Use this tool to open files for viewing or editing when the user requests to see file content, " +
                    "review code, or work with specific files. Only use this tool when explicitly requested by the " +
                    "user or when another tool result specifically asks to open a file.",
            inputSchema =
                mapOf(
                    "type" to "object",
                    "properties" to
                        mapOf(
                            "filePath" to
                                mapOf(
                                    "type" to "string",
                                    "description" to "The absolute path to the file to open.",
                                ),
                            "isPreview" to
                                mapOf(
                                    "type" to "boolean",
                                    "description" to "Whether to open the file in preview mode.",
                                ),
                        ),
                    "required" to listOf("filePath"),
                ),
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        val filePath =
            input["filePath"]?.asString
                ?: return LanguageModelToolResult.error("Error: Missing or empty filePath parameter")

        val isPreview = input["isPreview"]?.asBoolean ?: false

        return try {
            val localFileSystem = LocalFileSystem.getInstance()
            // The refreshed lookup covers files created on disk after the VFS last scanned that
            // directory.
            val file =
                localFileSystem.findFileByPath(filePath)
                    // fall back to a refreshed lookup when the file isn't known to the VFS yet
                    ?: localFileSystem.refreshAndFindFileByPath(filePath)
                    ?: return LanguageModelToolResult.error("Error: File at path $filePath does not exist")

            val project =
                application.service<ToolInvocationManager>().findProjectForInvocation(request.identifier)
                    ?: return LanguageModelToolResult.error("Error: No open project found")

            val fileEditorManager = FileEditorManager.getInstance(project)
            withContext(Dispatchers.EDT) {
                // Opening with focus must run on the EDT.
                val editors = fileEditorManager.openFile(file, true)
                if (isPreview) {
                    // Only the first editor is switched, and only when it supports a preview
                    // layout.
                    editors.firstOrNull()?.let {
                        (it as? TextEditorWithPreview)?.setLayout(TextEditorWithPreview.Layout.SHOW_PREVIEW)
                    }
                }
            }

            getRefreshCoroutineScope().launch {
                // Debouncing by 200 ms folds a burst of modify events, such as several writes from
                // one save, into a single recursive VFS refresh.
                watchFile(filePath).debounce(200.milliseconds).collect { file.refresh(true, true) }
            }

            LanguageModelToolResult.success("Successfully opened file $filePath to the user in project ${project.name}")
        } catch (e: Exception) {
            // This covers lookup and opening; watcher failures happen later and never reach this
            // result.
            LanguageModelToolResult.error("Error executing open_file tool to open ($filePath): ${e.message}")
        }
    }

    // --- File refresh handling

    private var refreshCoroutineScope: CoroutineScope? = null

    private suspend fun getRefreshCoroutineScope(): CoroutineScope {
        val originalContext = currentCoroutineContext()
        // The supervisor has no parent, so the caller's job can complete while the watcher keeps
        // running.
        val parentJob = SupervisorJob()
        // A failing watcher cancels only its own scope; the cancellation is not passed up as a
        // failure to the caller's job.
        val handler = CoroutineExceptionHandler { _, exception ->
            parentJob.cancel("Exception from children coroutines", exception)
        }

        val newScope =
            CoroutineScope(originalContext + parentJob + handler + CoroutineName("copilot.open.file.watcher"))

        return synchronized(this) {
            // Cancelling the previous scope stops the last file's watcher, so only the most recently
            // opened file is kept in sync at any time.
            refreshCoroutineScope?.cancel()
            refreshCoroutineScope = newScope
            newScope
        }
    }

    /**
     * Represents a file system watcher that monitors changes to a specific file. This function sets up a watcher on the
     * parent directory of the specified file and emits a signal whenever the target file is modified. The watching
     * process runs until no event arrives within a minute, the watch key becomes invalid or the watch service is closed.
     *
     * @param filePath The absolute path of the file to watch for changes.
     * @return A [Flow] that emits `Unit` each time the watched file is modified.
     */
    private fun watchFile(filePath: String) = flow {
        // A path with no parent makes registration throw inside the launched coroutine, not in the
        // tool call.
        val path = Paths.get(filePath)
        val fileSystem = FileSystems.getDefault()
        val watchService = fileSystem.newWatchService()

        // watch the parent directory for modifications of the target file
        val watchKey = path.parent.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)

        try {
            while (true) {
                try {
                    // A null result means a full minute passed with no event, which ends the flow
                    // and the watcher.
                    val key = runInterruptible { watchService.poll(1, TimeUnit.MINUTES) } ?: break

                    if (key != watchKey) {
                        continue
                    }

                    // check if the modified file is our target file
                    val events =
                        key.pollEvents().filter { it.context() as? Path == path.fileName }

                    // reset the key to receive further events
                    val valid = watchKey.reset()
                    // exit if the key is no longer valid
                    if (!valid) break

                    // The key is reset before emitting, so events keep queueing while the
                    // collector is still refreshing.
                    if (events.isNotEmpty()) {
                        emit(Unit)
                    }
                } catch (e: InterruptedException) {
                    // Interruption does not end the watch; the loop polls again.
                    continue
                }
            }
        } catch (e: ClosedWatchServiceException) {
            // ignore
        } finally {
            // Closing must not throw past the finally block, or it would replace the exception
            // that ended the loop.
            runCatching { watchService.close() }
        }
    }
}
