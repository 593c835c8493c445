/*
 * Implements a language-model tool that returns the output of a background terminal execution
 * tracked by RunInTerminalTool, looked up by the id string in the input. When the id is unknown,
 * it logs up to ten tracked ids at debug level, sends a telemetry event with the same sample, and
 * returns an error that lists those ids or says none are tracked. When the id is found, it returns
 * the command and the output collected from the execution's terminal widget inside a fenced block.
 * Any exception is logged and returned as an error.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.util.TerminalUtils

/**
 * Registers the "get_terminal_output" tool.
 */
object GetTerminalOutputTool : LanguageModelToolRegistration {
    const val TOOL_NAME: String = "get_terminal_output"
    private val log = GitHubLogger(GetTerminalOutputTool::class.java)

    /**
     * Built once, on first access; the single required property is the terminal id.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        LanguageModelTool(
            name = TOOL_NAME,
            description = "Get the output of a terminal command previously started with run_in_terminal when isBackground=true. Use the exact terminal id returned by run_in_terminal.",
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "id" to mapOf(
                        "type" to "string",
                        "description" to "The terminal id that was returned by run_in_terminal when isBackground=true. Must be copied exactly from the run_in_terminal result."
                    )
                ),
                "required" to listOf("id")
            )
        )
    }

    /**
     * Handles the invocation of the "get_terminal_output" tool.
     *
     * @param request The tool invocation request containing the input parameters and other context.
     * @return A LanguageModelToolResult containing the result of the tool invocation.
     */
    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        // A null input returns immediately, outside the try.
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        return try {
            // A missing or null id ends the call here with an error result.
            val terminalId = input.get("id")?.asString ?: return LanguageModelToolResult.error("Error: Missing terminal ID")

            // Returns null when RunInTerminalTool holds no execution under this exact id.
            val execution = RunInTerminalTool.getBackgroundTerminalExecution(terminalId)
            if (execution == null) {
                // Get list of available IDs for debugging
                val availableIds = RunInTerminalTool.getBackgroundTerminalIds()
                // The sample is capped at ten ids; with 25 tracked ids, the log says 25 total but
                // lists only the first 10, and the telemetry event and error text use the same
                // ten.
                val sampledIds = availableIds.take(10)
                log.debug("Terminal ID '$terminalId' not found. Available IDs (${availableIds.size} total): ${sampledIds.joinToString(", ")}")

                // Send telemetry for debugging
                MsTelemetryService.getInstance()
                    .event("terminal.getOutput.idMismatch")
                    .withProperty("terminalId", terminalId)
                    .withProperty("availableIds", sampledIds.joinToString(","))
                    .track()

                // The error text ends with the sampled ids, or with a note that no background
                // terminals are tracked when the list is empty.
                LanguageModelToolResult.error(
                    "Error: No terminal execution found with ID '$terminalId'. " +
                    if (availableIds.isNotEmpty()) {
                        "Available terminal IDs: ${sampledIds.joinToString(", ")}"
                    } else {
                        "No background terminals are currently tracked."
                    })
            }
            else {
                // When the execution has no widget, the fenced output block is empty; otherwise
                // the execution's start value is passed to collectTerminalOutput along with the
                // widget.
                LanguageModelToolResult.success(
                    "Executed command: '${execution.command}'. \n\nOutput:\n```\n${
                        execution.widget?.let {
                            TerminalUtils.collectTerminalOutput(it, execution.start)
                        } ?: ""
                    }\n```"
                )
            }
        } catch (e: Exception) {
            // The exception is logged with its stack trace, while the caller receives only its
            // message.
            log.error("Error handling invocation", e)
            LanguageModelToolResult.error("Error: ${e.message}")
        }
    }
}
