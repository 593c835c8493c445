/*
 * Implements the get_errors client tool. handleInvocation checks the input and picks the project
 * through ToolInvocationManager. Inside one read action, it then joins errorsOf's lines for every
 * path. errorsOf reads the highlighters of a file's document markup, keeps those of error severity
 * or above, and turns each start offset into a 1-based line.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.application

/**
 * Tells the model the errors the IDE currently shows in the given files: every highlight of error
 * severity in a file's document, with its line (1-based) and message.
 */
object GetErrorsTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "get_errors"

    /**
     * Built once on first access; the schema asks the model for filePaths as an array of strings.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Get the compile or lint errors the IDE shows in the given files. Use this after editing a file to check the change.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePaths" to mapOf(
                        "type" to "array",
                        "items" to mapOf("type" to "string"),
                        "description" to "The absolute paths of the files to check."
                    )
                ),
                "required" to listOf("filePaths")
            )
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")
        // A missing filePaths ends the call with an error. Entries whose asString fails, such as
        // nested objects, are dropped.
        val paths = input.getAsJsonArray("filePaths")?.mapNotNull { runCatching { it.asString }.getOrNull() }
            ?: return LanguageModelToolResult.error("Error: Missing filePaths parameter")
        val project = application.service<ToolInvocationManager>().findProjectForInvocation(request.identifier)
        // One read action covers every path. An empty list gives an empty report.
        val report = runReadAction {
            paths.joinToString("\n") { path -> errorsOf(path, project) }
        }
        return LanguageModelToolResult.success(report)
    }

    private fun errorsOf(path: String, project: Project?): String {
        val file = LocalFileSystem.getInstance().findFileByPath(path) ?: return "$path: file not found"
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return "$path: not a text file"
        // With createIfNotExists false, a document that has no markup model reports "no errors"
        // instead of getting one created.
        val errors = DocumentMarkupModel.forDocument(document, project, false)?.allHighlighters.orEmpty()
            .mapNotNull { highlighter ->
                val info = highlighter.errorStripeTooltip as? HighlightInfo ?: return@mapNotNull null
                if (info.severity < HighlightSeverity.ERROR) return@mapNotNull null
                val line = document.getLineNumber(info.startOffset.coerceIn(0, document.textLength)) + 1
                "$path:$line: ${info.description ?: "error"}"
            }
        return if (errors.isEmpty()) "$path: no errors" else errors.joinToString("\n")
    }
}
