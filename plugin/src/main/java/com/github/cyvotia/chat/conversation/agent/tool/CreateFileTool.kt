/*
 * Defines the create_file tool, which the model calls with a file path and content, and handles
 * its calls. handleInvocation only validates the input and publishes a file-created event on the
 * application message bus. No file is written here: listeners on CreateFileToolEventListener.TOPIC
 * receive the identifier, path and content, and success is reported once publishing returns.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.intellij.util.application

object CreateFileTool : LanguageModelToolRegistration {
    const val TOOL_NAME = "create_file"

    /**
     * This is the schema the model sees, with both fields as required strings; the definition is
     * built once, on first access.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "This is a tool for creating a new file in the workspace. The file will be created with the specified content.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "filePath" to mapOf("type" to "string", "description" to "The absolute path to the file to create."),
                    "content" to mapOf("type" to "string", "description" to "The content to write to the file.")
                ),
                "required" to listOf("filePath", "content")
            )
        )
    }

    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        if (request.input == null) {
            return LanguageModelToolResult.error("Error: Missing input")
        }

        try {
            val filePath = request.input["filePath"]?.asString
            val content = request.input["content"]?.asString


            // Checks run in order and the first failure is returned, so input missing both fields
            // reports only the filePath error.
            if (filePath == null) {
                return LanguageModelToolResult.error("Error: Missing filePath parameter")
            }

            if (content == null) {
                return LanguageModelToolResult.error("Error: Missing content parameter")
            }

            // Publish a file-created event on the application message bus
            application.messageBus.syncPublisher(CreateFileToolEventListener.TOPIC)
                .onFileCreated(request.identifier, filePath, content)

            return LanguageModelToolResult.success("Successfully created file: $filePath")
        } catch (e: Exception) {
            // Exceptions from reading the input, or from a listener during the synchronous
            // publish, become an error result instead of propagating.
            return LanguageModelToolResult.error("Error creating file: ${e.message}")
        }
    }
}
