/*
 * Implements a language-model tool that creates a file at an absolute path and stages the
 * requested content as a pending change rather than writing it directly. Input is checked first,
 * then the project is resolved from the invocation identifier, and the call is dropped unless it
 * belongs to the session's last active turn. The file is created empty under a timeout, and on
 * success the content is handed to the session controller's working set and shown as a diff on the
 * UI thread. Every outcome, including timeouts and thrown exceptions, comes back as a success or
 * error result.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.FileOperationStatus
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.util.io.FileUtil
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Registers the "create_file" tool.
 * This is a tool for creating a new file in the workspace. The file will be created with the specified content.
 */
object CreateFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME: String = "create_file"
    /**
     * Limits the file-creation block to 30 seconds; when it expires, withTimeout throws
     * TimeoutCancellationException, which the inner catch turns into a timeout error.
     */
    private const val TIMEOUT_MS: Long = 30_000L

    /**
     * Built once, on first access; the schema requires both filePath and content as strings.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "This is a tool for creating a new file in the workspace. The file will be created with the specified content.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePath" to mapOf(
                        "type" to "string",
                        "description" to "The absolute path to the file to create."
                    ),
                    "content" to mapOf(
                        "type" to "string",
                        "description" to "The content to write to the file."
                    )
                ),
                "required" to listOf("filePath", "content")
            )
        )
    }

    /**
     * Handles the invocation of the "create_file" tool.
     *
     * @param request The tool invocation request containing the input parameters and other context.
     * @return A LanguageModelToolResult containing the result of the tool invocation.
     */
    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        // A null input returns at once, before the try, so it never reaches the generic exception
        // handler.
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        return try {
            // Any exception raised while reading these fields falls through to the outer catch as
            // "Error creating file: ...".
            val filePath = input.get("filePath")?.asString
            val content = input.get("content")?.asString

            // The checks run in this order and the first failure wins, so a call with filePath
            // "src/A.kt" and no content reports the relative-path error, not the missing content.
            if (filePath == null) {
                LanguageModelToolResult.error( "Error: Missing filePath parameter")
            }
            else if (!FileUtil.isAbsolute(filePath)) {
                LanguageModelToolResult.error("Error: filePath must be an absolute path, but got `$filePath`")
            } else if (content == null) {
                LanguageModelToolResult.error( "Error: Missing content parameter")
            }
            else {
                // This return leaves handleInvocation directly, skipping the remaining branches.
                val project = service<ToolInvocationManager>().findProjectForInvocation(request.identifier)
                    ?: return LanguageModelToolResult.error( "Error: Cannot find project for tool invocation")

                val chatService = project.service<CopilotAgentSessionManager>()
                val sessionController = chatService.currentSessionController
                // The safe call yields null when there is no last active message, so a request
                // whose turnId is non-null is then rejected as a mismatch.
                if (request.identifier.turnId != sessionController.lastActiveRequestMessage?.turnId) {
                    return LanguageModelToolResult.error( "Create file request ignored: turn mismatch.")
                }

                try {
                    // The value of the when below becomes this block's result; the elvis after the
                    // block supplies the timeout message only if that value is null.
                    withTimeout(TIMEOUT_MS) {
                        // The file is created empty; the content is applied through the working set diff
                        val result = com.github.cyvotia.platform.utils.FileUtil.createOrUpdateFileResult(
                            project,
                            filePath,
                            "",
                            true
                        )

                        when (result.status) {
                            FileOperationStatus.Success -> {
                                // A Success result may still carry no virtual file; the working
                                // set is then left untouched, but success is reported anyway.
                                val virtualFile = result.virtualFile

                                if (virtualFile != null) {
                                    // runInEdt may defer this work to the event dispatch thread,
                                    // so the success result can be returned before the diff
                                    // appears. The item is added before its content is recorded
                                    // and before the diff is opened.
                                    runInEdt {
                                        sessionController.addWorkingSetItem(virtualFile)
                                        sessionController.markWorkingSetItemUpdated(virtualFile, content)
                                        sessionController.showDiffForFile(virtualFile, true)
                                    }
                                }

                                // A message supplied by the file utility takes precedence over the
                                // default text.
                                LanguageModelToolResult.success(
                                    result.message ?: "Successfully created file: $filePath"
                                )
                            }
                            // Conflict is reported as an error, with "File already exists" as the
                            // fallback message.
                            FileOperationStatus.Conflict -> {
                                LanguageModelToolResult.error(
                                    result.message ?: "File already exists: $filePath")
                            }
                            FileOperationStatus.Error -> {
                                LanguageModelToolResult.error(
                                    result.message ?: "Error creating file")
                            }
                        }
                    } ?: LanguageModelToolResult.error("Operation timed out while creating file: $filePath")
                } catch (_: TimeoutCancellationException) {
                    // Catching the timeout here keeps it from reaching the generic handler, so the
                    // caller sees a timeout message that includes the path.
                    LanguageModelToolResult.error("Operation timed out while creating file: $filePath")
                }
            }
        } catch (e: Exception) {
            // Any other exception becomes an error result that carries only the exception message.
            LanguageModelToolResult.error( "Error creating file: ${e.message}")
        }
    }
}
