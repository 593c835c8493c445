/*
 * Blocks inline completion while the IDE runs a command named in a fixed list. Both the editor and
 * request forms of the gate give the same answer.
 */
package com.github.cyvotia.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor

/**
 * Gate that disables inline suggestions under specific command.
 */
internal object BlackListedCommandGate : CopilotInlineCompletionGate.RequestTypeAgnostic {
    private val COMMAND_BLACKLIST = setOf("Expand Live Template by Tab")

    private fun isEnabled(): Boolean {
        val commandName: String? = CommandProcessor.getInstance().currentCommandName
        // With no command running, there is nothing to block.
        if (commandName == null) {
            return true
        }

        // The command name must match a list entry exactly, including case.
        return commandName !in COMMAND_BLACKLIST
    }

    override fun isEnabled(editor: Editor): Boolean = isEnabled()

    override fun isEnabled(request: InlineCompletionRequest): Boolean = isEnabled()
}
