/*
 * Exposes a model-callable tool that takes a file name and a content string, wraps them in an
 * in-memory file and opens it in the editor of the project tied to the invocation. The lazily
 * built definition gives the schema the model must follow. handleInvocation checks the input,
 * finds the project through ToolInvocationManager, opens the file on the EDT, and reports success
 * or failure as a result value instead of throwing.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tool for displaying content in various formats (plain text, HTML, markdown, etc.)
 */
object ShowContentTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "show_content"

    /**
     * Built on first access only, so the nested schema maps are created once and then shared by
     * every caller.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Display content in various formats, such as plain text, HTML, or Markdown. " +
                "Use this tool to show the user formatted text, code blocks, links, lists, " +
                "and other rich content. Only use this tool when explicitly requested by the user " +
                "or when another tool result specifically asks to present content using this tool.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "name" to mapOf(
                        "type" to "string",
                        "description" to "The name of the content file, including the appropriate file extension " +
                            "(e.g., 'example.md' for markdown content)"
                    ),
                    "content" to mapOf(
                        "type" to "string",
                        "description" to "The content string to render"
                    )
                ),
                "required" to listOf("name", "content")
            )
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        val input = request.input
            ?: return LanguageModelToolResult.error("Error: Missing input")
        // A null here means only that the key is absent; a present empty string passes this check.
        val content = input.get("content")?.asString
            ?: return LanguageModelToolResult.error("Error: Missing or empty content parameter")
        val name = input.get("name")?.asString
            ?: return LanguageModelToolResult.error("Error: Missing or empty name parameter")

        return try {
            // The extension in name decides the file type, so a name like 'example.md' opens with
            // Markdown support and may get an editor with a preview pane.
            val file = LightVirtualFile(name, content)
            // This return leaves the whole function with the error result; the catch below does
            // not run.
            val project = application.service<ToolInvocationManager>().findProjectForInvocation(request.identifier)
                ?: return LanguageModelToolResult.error("Error: No open project found")
            val fileEditorManager = FileEditorManager.getInstance(project)

            // Open the file on the EDT and switch to the preview layout when the editor supports it
            withContext(Dispatchers.EDT) {
                // Opening with focus returns the editors created for the file; only the first is
                // checked, and any other editor type keeps its default layout.
                fileEditorManager.openFile(file, true).firstOrNull()?.let { editor ->
                    (editor as? TextEditorWithPreview)?.let {
                        it.setLayout(TextEditorWithPreview.Layout.SHOW_PREVIEW)
                        Unit
                    }
                }
            }

            LanguageModelToolResult.success(
                "Successfully presented content file $name to the user in project ${project.name}"
            )
        } catch (e: Exception) {
            // Any exception from building the file, finding the project or opening the editor ends
            // up here, and its message is passed back to the model with the file name.
            LanguageModelToolResult.error("Error executing show_content tool to present ($name): ${e.message}")
        }
    }
}
