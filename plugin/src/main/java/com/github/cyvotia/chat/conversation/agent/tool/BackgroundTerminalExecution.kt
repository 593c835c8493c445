package com.github.cyvotia.chat.conversation.agent.tool

import org.jetbrains.plugins.terminal.ShellTerminalWidget

/** A command run_in_terminal started in the background: its id, the command, the terminal it runs in and where its output starts there. */
data class BackgroundTerminalExecution(
    val terminalId: String,
    val command: String,
    val widget: ShellTerminalWidget?,
    val start: Int,
)
