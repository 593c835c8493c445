// Stand-in for the terminal plugin's ShellTerminalWidget: a plain host implementation, not the real plugin.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.charset.StandardCharsets

/**
 * One shell session of the Terminal tool window: the configured shell runs in [workingDirectory], the
 * commands go to its input one after another, and [getText] is everything it printed so far
 * (standard output and errors, in order).
 */
class ShellTerminalWidget(val project: Project, workingDirectory: String?, val tabName: String) : Disposable {
    private val output = StringBuffer()
    private val process: Process = ProcessBuilder(TerminalOptionsProvider.getInstance().shellPath ?: "/bin/sh")
        .directory(workingDirectory?.let(::File)?.takeIf { it.isDirectory })
        .redirectErrorStream(true)
        .start()

    init {
        Thread({
            process.inputStream.reader(StandardCharsets.UTF_8).use { reader ->
                val buffer = CharArray(4096)
                while (true) {
                    val n = reader.read(buffer)
                    if (n < 0) break
                    output.append(buffer, 0, n)
                }
            }
        }, "terminal $tabName").apply { isDaemon = true }.start()
    }

    fun executeCommand(shellCommand: String) {
        process.outputStream.write((shellCommand + "\n").toByteArray(StandardCharsets.UTF_8))
        process.outputStream.flush()
    }

    fun getText(): String = output.toString()

    fun isSessionRunning(): Boolean = process.isAlive

    override fun dispose() {
        process.destroy()
    }
}
