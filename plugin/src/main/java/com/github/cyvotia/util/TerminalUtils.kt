package com.github.cyvotia.util

import com.github.cyvotia.chat.conversation.agent.tool.BackgroundTerminalExecution
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalOptionsProvider

/**
 * Runs the agent's commands in terminal sessions of a project: foreground commands one after another in
 * the project's own session (so the working directory and variables carry over), each background
 * command in a session of its own.
 */
object TerminalUtils {
    private const val TAB_NAME = "Copilot"
    private const val POLL_MILLIS = 50L

    private val sessions = ConcurrentHashMap<Project, ShellTerminalWidget>()
    private val commandIds = AtomicInteger()

    fun getTerminalExecutable(): String? = TerminalOptionsProvider.getInstance().shellPath

    /** Runs [command] in the project's session; completes with what it printed once it has finished. */
    fun runCommandInTerminal(project: Project, command: String): CompletableFuture<String> {
        val widget = sessions.compute(project) { _, current ->
            current?.takeIf { it.isSessionRunning() } ?: createWidget(project, TAB_NAME).also { created ->
                Disposer.register(created, Disposable { sessions.remove(project, created) })
            }
        }!!
        val start = widget.getText().length
        val id = commandIds.incrementAndGet()
        val marker = "--- command $id done ---"
        widget.executeCommand(command)
        // Typed in two quoted parts, so a terminal that echoes the typed line never shows the marker whole.
        widget.executeCommand("echo '--- command $id' 'done ---'")
        return CompletableFuture.supplyAsync {
            var end = widget.getText().indexOf(marker, start)
            while (end < 0 && widget.isSessionRunning()) {
                Thread.sleep(POLL_MILLIS)
                end = widget.getText().indexOf(marker, start)
            }
            val text = widget.getText()
            text.substring(start.coerceAtMost(text.length), if (end < 0) text.length else end).trimEnd()
        }
    }

    fun runCommandInBackground(project: Project, command: String): BackgroundTerminalExecution {
        val terminalId = UUID.randomUUID().toString()
        val widget = createWidget(project, "$TAB_NAME ${terminalId.take(8)}")
        widget.executeCommand(command)
        return BackgroundTerminalExecution(terminalId, command, widget, 0)
    }

    /** What the terminal printed from offset [start] on. */
    fun collectTerminalOutput(widget: ShellTerminalWidget, start: Int): String {
        val text = widget.getText()
        return text.substring(start.coerceIn(0, text.length)).trimEnd()
    }

    private fun createWidget(project: Project, tabName: String): ShellTerminalWidget {
        val widget = ShellTerminalWidget(project, project.basePath, tabName)
        Disposer.register(project, widget)
        return widget
    }
}
