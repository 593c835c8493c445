// Stand-in for the real agent: command-line arguments and environment settings of the program.
package com.github.cyvotia.agentstub

import java.nio.file.Path
import java.nio.file.Paths

/**
 * `--state-dir DIR` (env `CYVOTIA_AGENT_STATE_DIR`): folder for the sign-in state; default a
 * folder in the system temp dir. `--user NAME` (env `CYVOTIA_AGENT_USER`): the local user to sign
 * in as; default the `user.name` system property. `--show-message-request TEXT` (env
 * `CYVOTIA_AGENT_SHOW_MESSAGE_REQUEST`): after `initialized`, send one `window/showMessageRequest`
 * with this text. `--log-file FILE` (env `CYVOTIA_AGENT_LOG_FILE`): also write the diagnostic log there.
 */
data class Options(
    val stateDir: Path,
    val user: String,
    val showMessageRequest: String?,
    val logFile: Path?,
) {
    companion object {
        fun parse(args: Array<String>, env: Map<String, String>): Options {
            val values = HashMap<String, String>()
            var i = 0
            while (i < args.size) {
                val arg = args[i]
                if (arg.startsWith("--")) {
                    val eq = arg.indexOf('=')
                    if (eq > 0) {
                        values[arg.substring(2, eq)] = arg.substring(eq + 1)
                    } else if (i + 1 < args.size) {
                        values[arg.substring(2)] = args[++i]
                    }
                }
                i++
            }
            fun value(name: String, envName: String) = values[name] ?: env[envName]?.takeIf { it.isNotEmpty() }
            return Options(
                stateDir = value("state-dir", "CYVOTIA_AGENT_STATE_DIR")?.let { Paths.get(it) }
                    ?: Paths.get(System.getProperty("java.io.tmpdir"), "cyvotia-agent-stub"),
                user = value("user", "CYVOTIA_AGENT_USER") ?: System.getProperty("user.name") ?: "user",
                showMessageRequest = value("show-message-request", "CYVOTIA_AGENT_SHOW_MESSAGE_REQUEST"),
                logFile = value("log-file", "CYVOTIA_AGENT_LOG_FILE")?.let { Paths.get(it) },
            )
        }
    }
}
