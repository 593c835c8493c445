/*
 * Defines the insert_edit_into_file tool, which takes the whole new text of a file rather than a
 * diff, and handles its calls. handleInvocation requires filePath, code and explanation. It then
 * publishes the path and new text on EditFileToolEventListener.TOPIC through the application
 * message bus, and the file itself is not touched here. On success the new text is echoed back as
 * the tool result.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.util.application

object EditFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "insert_edit_into_file"

    /**
     * Built lazily on first access; the description asks the model for one call per file with
     * complete content, which is why code is documented as the full updated document.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Insert new code into an existing file in the workspace. Use this tool once per file that needs to be modified, even if there are multiple changes for a file. Generate the \"explanation\" property first.\n\n" +
                    "You must provide the complete updated document content with all changes included.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePath" to mapOf("type" to "string", "description" to "An absolute path to the file to edit."),
                    "code" to mapOf("type" to "string", "description" to "The complete updated document content with all changes included."),
                    "explanation" to mapOf("type" to "string", "description" to "A short explanation of the edit being made.")
                ),
                "required" to listOf("filePath", "code", "explanation")
            )
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        if (request.input == null) {
            return LanguageModelToolResult.error("Missing input")
        }

        try {
            val filePath = request.input["filePath"]?.asString
            val code = request.input["code"]?.asString
            val explanation = request.input["explanation"]?.asString

            // Checked in the order filePath, code, explanation, and only the first missing one is
            // reported; input holding just explanation yields "Missing filePath parameter".
            if (filePath == null) {
                return LanguageModelToolResult.error("Missing filePath parameter")
            }

            if (code == null) {
                return LanguageModelToolResult.error("Missing code parameter")
            }

            if (explanation == null) {
                return LanguageModelToolResult.error("Missing explanation parameter")
            }

            // request.identifier travels with the path and text to every listener on the topic;
            // explanation is not part of the event.
            application.messageBus.syncPublisher(EditFileToolEventListener.TOPIC)
                .onDocumentEdit(request.identifier, filePath, code)

            // The result content is the full new text, so a 200-line file comes back as those 200
            // lines, not as a summary.
            return LanguageModelToolResult.success(code)
        } catch (e: Exception) {
            // Exceptions thrown while reading input, or by a listener during the synchronous
            // publish, turn into an error result rather than escaping the suspend call.
            return LanguageModelToolResult.error("Failed to editing file: ${e.message}")
        }
    }
}
