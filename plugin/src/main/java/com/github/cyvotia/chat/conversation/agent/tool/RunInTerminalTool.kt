/*
 * Exposes a shell-command tool to a language model and runs the commands it asks for. It builds a
 * tool definition whose guidance text depends on the detected terminal shell, reads the model's
 * JSON arguments, and finds the target project from a recorded user confirmation or, failing that,
 * from an invocation lookup. Foreground commands are awaited and their output is returned inside a
 * fenced block. Background commands are started, stored by terminal ID in a shared concurrent map,
 * and only the ID goes back to the model; the two lookup functions read that map. Exceptions are
 * logged and turned into error results instead of escaping handleInvocation.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.util.Either
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.github.cyvotia.util.TerminalUtils
import com.google.gson.JsonObject
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.future.await

/**
 * Implementation of the `run_in_terminal` tool which executes shell commands in a terminal session
 */
object RunInTerminalTool : LanguageModelToolRegistration {
    /**
     * Used as the name in the tool definition, so a tool call must use exactly this string to
     * reach this object.
     */
    const val TOOL_NAME = "run_in_terminal"

    /**
     * Parameters extracted from a tool call
     */
    data class RunInTerminalInput(
        val command: String,
        val explanation: String,
        val isBackground: Boolean
    )

    private val log = GitHubLogger(this::class.java)

    private val toolCallParametersMap = ConcurrentHashMap<String, CompletableFuture<Triple<String, String, Boolean>>>()
    /**
     * Only this object writes to this map: one entry is added per background run, keyed by its
     * terminal ID, and none are removed here. Being concurrent lets lookups run while new runs are
     * inserted.
     */
    private val backgroundTerminalExecutions = ConcurrentHashMap<String, BackgroundTerminalExecution>()

    private fun getToolConfirmationManager(): ToolConfirmationManager {
        return ToolConfirmationManager.getInstance()
    }
    
    /**
     * Generic tool description for non-PowerShell terminals
     */
    private const val GENERIC_DESCRIPTION = """Command Execution:
- Supports chaining with && or ; (e.g., npm install && npm start).
- Supports multi-line commands

Directory Management:
- Use absolute paths to avoid navigation issues.

Program Execution:
- Supports Python, Node.js, and other executables.
- Install dependencies via pip, npm, etc.
- Install packages via package managers (brew, apt, etc.)

Background Processes:
- For long-running tasks (e.g., servers), set isBackground=true.
- Returns a terminal ID for checking status and runtime later.

Output Management:
- Use head, tail, grep, awk to filter and limit output size

Best Practices:
- If a command may use a pager, you must add something to disable it. For example, you can use `git --no-pager`. Otherwise you should add something like ` | cat`. Examples: git, less, man, etc.
- For Python commands, if you get empty or incomplete output unexpectedly, use `python -u` to disable output buffering.
- Quote variables: "${'$'}var" instead of ${'$'}var to handle spaces
- Avoid printing credentials unless absolutely required"""
    
    /**
     * PowerShell-specific tool description
     */
    private const val POWERSHELL_DESCRIPTION = """Command Execution:
- Supports chaining with && or ; (e.g., npm install && npm start).
- Supports multi-line commands
- Prefer ; when chaining commands on one line

Directory Management:
- Use absolute paths to avoid navigation issues.
- Use ${'$'}PWD or Get-Location for current directory
- Use Push-Location/Pop-Location for directory stack

Program Execution:
- Supports .NET, Python, Node.js, and other executables.
- Install dependencies via pip, npm, etc.
- Use Get-Command to verify cmdlet/function availability

Background Processes:
- For long-running tasks (e.g., servers), set isBackground=true.
- Returns a terminal ID for checking status and runtime later.

Output Management:
- Use Select-Object, Where-Object, Format-Table to filter output
- Use -First/-Last parameters to limit results

Best Practices:
- If a command may use a pager, you must add something to disable it. For example, you can use `git --no-pager`. Otherwise you should add something like `| Out-String` or `| Format-List`. Examples: git, less, man, etc.
- For Python commands, if you get empty or incomplete output unexpectedly, use `python -u` to disable output buffering.
- Use proper cmdlet names instead of aliases in scripts
- Quote paths with spaces: "C:\\Path With Spaces"
- Prefer PowerShell cmdlets over external commands when available
- Prefer idiomatic PowerShell like Get-ChildItem instead of dir or ls for file listings
- Avoid printing credentials unless absolutely required"""

    /**
     * Computed once, on first access, so the shell detected at that moment fixes the description
     * for the life of this object.
     */
    override val toolDefinition: LanguageModelTool by lazy {
        // If no executable is found, the Shell line in the description is blank and the generic
        // guidance is chosen.
        val terminalShell = TerminalUtils.getTerminalExecutable() ?: ""
        
        // Determine if PowerShell is being used
        val shellName = terminalShell.lowercase().removeSuffix(".exe")
        // Only a bare executable name matches: "PowerShell.exe" becomes "powershell" and selects
        // the PowerShell text, but a full path such as "/usr/bin/pwsh" does not match and selects
        // the generic text.
        val isPowerShell = shellName == "powershell" || shellName == "pwsh"
        
        // Select appropriate description based on shell type
        val shellSpecificDescription = if (isPowerShell) POWERSHELL_DESCRIPTION else GENERIC_DESCRIPTION
        
        // The schema lists the same three required fields that extractParameters checks, in the
        // same order.
        LanguageModelTool(
            name = TOOL_NAME,
            description = """
                This tool allows you to execute shell commands in a persistent terminal session, preserving environment variables, working directory, and other context across multiple commands.
                
                Shell: $terminalShell
                
                $shellSpecificDescription
            """.trimIndent(),
            inputSchema = mapOf(
                "type" to "object",
                "properties" to mapOf(
                    "command" to mapOf(
                        "type" to "string",
                        "description" to "The command to run in the terminal."
                    ),
                    "explanation" to mapOf(
                        "type" to "string",
                        "description" to "A one-sentence description of what the command does. This will be shown to the user before the command is run."
                    ),
                    "isBackground" to mapOf(
                        "type" to "boolean",
                        "description" to "Whether the command starts a background process. If true, the command will run in the background and you will not see the output. If false, the tool call will block on the command finishing, and then you will get the output. Examples of background processes: building in watch mode, starting a server. You can check the output of a background process later on by using copilot_getTerminalOutput."
                    )
                ),
                "required" to listOf("command", "explanation", "isBackground")
            ),
            annotations = mapOf(
                "title" to "Run Command in Terminal",
                "message" to "This command will be executed in your local terminal. Please review it carefully before proceeding."
            )
        )
    }

    /**
     * Handle tool invocation
     */
    override suspend fun handleInvocation(request: ToolInvocationRequest): LanguageModelToolResult {
        // A call with no input object is rejected before any parsing or project lookup.
        val input = request.input ?: return LanguageModelToolResult.error("Error: Missing input")

        try {
            // A Left holds the message for the first missing field, and the return inside let
            // exits handleInvocation with it as an error result.
            val parameters = extractParameters(input).let {
                when (it) {
                    is Left -> return LanguageModelToolResult.error(it.value)
                    is Right -> it.value
                }
            }
            val (command, explanation, isBackground) = parameters

            // An accepted decision supplies its own project. A dismissed one cancels without
            // running anything. Any other outcome, including no recorded decision, falls through
            // to the invocation lookup, so the command can still run.
            val project = when (val decision = getToolConfirmationManager().getToolConfirmationDecision(request.identifier)) {
                is UserToolConfirmationDecision.Accepted -> decision.project
                is UserToolConfirmationDecision.Dismissed -> return LanguageModelToolResult.cancelled("Cancelled by user")
                else -> {
                    // No decision recorded: look up the project for this invocation
                    val toolInvocationManager =
                        application.service<ToolInvocationManager>()
                    // If no project is known for this identifier, the call ends with an error and
                    // nothing is executed.
                    toolInvocationManager.findProjectForInvocation(request.identifier)
                        ?: return LanguageModelToolResult.error("Error: Cannot find project for tool invocation")
                }
            }

            return runCommandAfterConfirmation(project, command, explanation, isBackground)
        } catch (e: Exception) {
            log.warn("run_in_terminal tool call failed: $e")
            // A blank or null exception message is replaced with a fixed text, so the model always
            // gets a non-empty error.
            return LanguageModelToolResult.error(
                e.message?.takeIf { it.isNotBlank() }
                    ?: "Unexpected error while handling run_in_terminal tool invocation"
            )
        }
    }

    /**
     * Fields are checked in order and only the first missing one is reported. For example,
     * {"command":"ls","explanation":"list"} yields Left("Error: Missing isBackground parameter").
     * If a field is present but is a JSON object, array or null, Gson throws instead of returning
     * null, and handleInvocation turns that into an error result. A string "true" for isBackground
     * is parsed as true.
     */
    fun extractParameters(input: JsonObject?): Either<String, RunInTerminalInput> {
        val command = input?.get("command")?.asString
        val explanation = input?.get("explanation")?.asString
        val isBackground = input?.get("isBackground")?.asBoolean

        return when {
            command == null -> Left("Error: Missing command parameter")
            explanation == null -> Left("Error: Missing explanation parameter")
            isBackground == null -> Left("Error: Missing isBackground parameter")
            else -> Right(RunInTerminalInput(command, explanation, isBackground))
        }
    }

    /**
     * Get background terminal execution by ID
     */
    fun getBackgroundTerminalExecution(terminalId: String): BackgroundTerminalExecution? {
        // Returns null for an ID that was never registered by a background run.
        return backgroundTerminalExecutions[terminalId]
    }

    /**
     * Get all background terminal IDs
     */
    fun getBackgroundTerminalIds(): Set<String> {
        // Copies the keys, so the caller gets a snapshot that does not change when later runs are
        // added.
        return backgroundTerminalExecutions.keys.toSet()
    }

    /**
     * Execute the command in the given project's terminal
     */
    private suspend fun runCommandAfterConfirmation(
        project: Project,
        command: String,
        explanation: String,
        isBackground: Boolean
    ): LanguageModelToolResult {
        try {
            if (isBackground) {
                // Starts the command and returns without waiting for it to finish.
                val backgroundExecution = TerminalUtils.runCommandInBackground(project, command)

                // Registering after start is what lets getBackgroundTerminalExecution find this
                // run later. A repeated ID replaces the earlier entry.
                backgroundTerminalExecutions[backgroundExecution.terminalId] = backgroundExecution

                return LanguageModelToolResult.success(
                    "Command is running in terminal, isBackground=true.\n" +
                            "\n" +
                            "id: ${backgroundExecution.terminalId}\n" +
                            "\n" +
                            "Use get_terminal_output with this id to check output later."
                )
            } else {
                // Suspends until the terminal future completes. If the future fails, its exception
                // is thrown here and handled by the catch blocks below.
                val output = TerminalUtils.runCommandInTerminal(project, command).await()

                // Echoes the command and the model's explanation ahead of the output, so the
                // result stands on its own.
                return LanguageModelToolResult.success(
                    "Executed command: '$command'. $explanation\n\n" +
                            "Output:\n" +
                            "```\n" +
                            output + "\n" +
                            "```"
                )
            }
        } catch (e: RuntimeException) {
            // This catch comes before the general Exception catch, so runtime failures never reach
            // that one. Only the terminal-widget message gets this tailored error; any other
            // runtime failure is rethrown to handleInvocation, which reports its message.
            if (e.message?.contains("Failed to create or find classic terminal widget") == true) {
                log.warn("Error creating classic terminal widget", e)
                return LanguageModelToolResult.error("Could not create classic terminal window. Please try using the Classic Terminal from the View menu instead. Or upgrade your IDE to version 2025.2 or later.")
            } else {
                throw e
            }
        } catch (e: InterruptedException) {
            // A checked exception, so it is not caught by the RuntimeException block above.
            log.warn("Command execution interrupted", e)
            return LanguageModelToolResult.error("Command execution was interrupted: ${e.message}")
        } catch (e: Exception) {
            // Catches the remaining checked exceptions and returns their message prefixed with a
            // fixed label.
            log.warn("Error running terminal command", e)
            return LanguageModelToolResult.error("Error running command: ${e.message}")
        }
    }
}
