package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.application
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

/**
 * Implementation of the 'open_file' tool that opens a file in the IDE editor.
 */
object OpenFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "open_file"

    /**
     * Coroutine scope for file watching operations.
     *
     * We store the scope so we can cancel it from the tool call and ensure the
     * next call creates a fresh scope.
     */
    private var refreshCoroutineScope: CoroutineScope? = null

    /**
     * The tool definition exposed to the language model.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Opens an existing file in the IDE editor with optional preview mode. " +
                    "Use this tool to open files for viewing or editing when the user requests to see file content, " +
                    "review code, or work with specific files. Only use this tool when explicitly requested by the user " +
                    "or when another tool result specifically asks to open a file.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePath" to mapOf("type" to "string", "description" to "The absolute path to the file to open."),
                    "isPreview" to mapOf("type" to "boolean", "description" to "Whether to open the file in preview mode.")
                ),
                "required" to listOf("filePath")
            )
        )
    }

    /**
     * Handles the tool invocation request and opens the specified file in the IDE editor.
     *
     * @param request The tool invocation request containing the file path and preview mode.
     * @return A [LanguageModelToolResult] indicating the success of the operation.
     */
    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        // Extract the file path from the input
        val filePath = input["filePath"]?.asString ?: return LanguageModelToolResult.error(
            "Error: Missing or empty filePath parameter"
        )

        // Extract optional preview mode (defaults to false if not specified)
        val isPreview = input["isPreview"]?.asBoolean ?: false

        try {
            // Get VirtualFile from path
            val localFileSystem = LocalFileSystem.getInstance()
            // The cached VFS lookup misses files created on disk since the last refresh, so a
            // refreshing lookup is tried before reporting the file as missing.
            val virtualFile = localFileSystem.findFileByPath(filePath)
                ?: localFileSystem.refreshAndFindFileByPath(filePath)
                ?: return LanguageModelToolResult.error("Error: File at path $filePath does not exist")

            // Get the invocation manager from the application
            val invocationManager = application.service<ToolInvocationManager>()

            // Find the project associated with this invocation
            val foundProject = invocationManager.findProjectForInvocation(request.identifier)
                ?: return LanguageModelToolResult.error("Error: No open project found")

            // Get FileEditorManager for the project
            val fileEditorManager = FileEditorManager.getInstance(foundProject)

            // Open the file in the editor
            withContext(Dispatchers.EDT) {
                // The second argument is focusEditor, so preview mode opens the file without
                // moving focus to it. Editor calls must run on the EDT.
                fileEditorManager.openFile(virtualFile, !isPreview)
            }

            // Always start watching the file for external changes. Any changes will be
            // picked up here.
            getRefreshCoroutineScope().launch {
                watchFile(filePath).collect {
                    // Asynchronous, non-recursive refresh of just this file, so the editor shows
                    // the external edit.
                    virtualFile.refresh(true, false)
                }
            }

            return LanguageModelToolResult.success("Successfully opened file $filePath to the user in project ${foundProject.name}")
        } catch (e: Exception) {
            // Failures are returned as a tool error result rather than thrown to the caller.
            return LanguageModelToolResult.error("Error executing open_file tool to open (${filePath}): ${e.message}")
        }
    }

    /**
     * Cancels the previous refresh coroutine scope and creates a new one.
     */
    private suspend fun getRefreshCoroutineScope(): CoroutineScope {
        // Create a new coroutine scope for refreshing file content.
        val parentContext = coroutineContext
        // The scope's job has no parent, so the calling coroutine can complete while the watcher
        // keeps running.
        val scopeJob = SupervisorJob()
        // Any uncaught failure in a watcher cancels the whole scope instead of propagating to the
        // parent.
        val exceptionHandler = CoroutineExceptionHandler { _, _ -> scopeJob.cancel() }
        val scope = CoroutineScope(parentContext + scopeJob + exceptionHandler + CoroutineName("copilot.open.file.watcher"))

        return synchronized(this) {
            // Cancel the previous coroutine scope to ensure that any existing fs watchers are stopped.
            refreshCoroutineScope?.cancel()
            refreshCoroutineScope = scope
            scope
        }
    }

    /**
     * Watches the file for external changes and emits when the file is modified.
     */
    internal fun watchFile(filePath: String): Flow<Unit> {
        return flow {
            val path = Paths.get(filePath)
            val watchService = FileSystems.getDefault().newWatchService()
            // Register the parent directory to watch for changes
            val parentDir = path.parent
            // A WatchService watches directories, not single files, so the parent is registered
            // and events are filtered by file name.
            val key = parentDir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)
            try {
                // Set after an interrupt so that one loop pass skips polling before waiting
                // resumes.
                var skipPoll = false

                while (true) {
                    // Wait up to 30 minutes for events.
                    if (!skipPoll) {
                        try {
                            // Null means 30 minutes passed with no events, and watching ends.
                            val watchKey = runInterruptible { watchService.poll(30, TimeUnit.MINUTES) } ?: break
                            if (watchKey == key) {
                                val events = watchKey.pollEvents().filter { event ->
                                    val changedFile = event.context()
                                    // Event contexts are paths relative to the registered
                                    // directory, so only the file name is compared.
                                    changedFile is Path && changedFile == path.fileName
                                }
                                // Without a reset the key gets no more events. False means the
                                // directory is no longer watchable.
                                val isValid = watchKey.reset()
                                if (!isValid) {
                                    // The key is no longer valid, stop watching
                                    break
                                }
                                // Events for other files in the same directory still reset the key
                                // but emit nothing.
                                if (events.isNotEmpty()) {
                                    emit(Unit)
                                }
                            }
                        } catch (_: InterruptedException) {
                            // Interrupted, continue watching
                            skipPoll = true
                        }
                    } else {
                        skipPoll = false
                    }
                }
            } catch (_: ClosedWatchServiceException) {
                // Watch service closed, stop watching
            } finally {
                // Ignore exceptions while closing the watch service
                runCatching { watchService.close() }
            }
        }
    }
}
