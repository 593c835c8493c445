// Stand-in for the terminal plugin's TerminalOptionsProvider: a plain host implementation, not the real plugin.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.util.SystemInfo

/** The terminal settings: the shell a new terminal session starts ($SHELL, else the system's plain shell). */
class TerminalOptionsProvider {
    var shellPath: String? = System.getenv("SHELL")?.takeIf { it.isNotBlank() }
        ?: if (SystemInfo.isWindows) "powershell.exe" else "/bin/sh"

    companion object {
        private val instance = TerminalOptionsProvider()

        @JvmStatic
        fun getInstance(): TerminalOptionsProvider = instance
    }
}
