// Stand-in for the real agent: its built-in file-edit safety rules (`copilot/getDefaultFileSafetyRules`).
package com.github.cyvotia.agentstub

/**
 * The files whose edits may have side effects beyond the edited text (version control data, secrets,
 * IDE and tool configuration): agent-mode edits to them are never approved without asking.
 */
class FileSafety {
    data class Rule(val pattern: String, val description: String)

    val defaultRules = listOf(
        Rule("**/.git/**", "Version control data"),
        Rule("**/.env*", "Environment files that may hold secrets"),
        Rule("**/.idea/**/*", "JetBrains settings files"),
        Rule("**/.vscode/*.json", "Editor settings files"),
        Rule("**/.github/workflows/**", "CI workflows"),
    )

    fun register(server: Server) {
        server.onRequest("copilot/getDefaultFileSafetyRules") {
            obj("defaultRules" to defaultRules.map { obj("pattern" to it.pattern, "isAutoApprove" to false, "description" to it.description) })
        }
    }
}
