// Stand-in for the real agent: the remote chat agents (extensions) a user can address with "@slug".
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * The remote agents read from a data file instead of the remote service: [file] (`remote-agents.json` in the
 * agent's state folder) holds `{"agents": [...]}`, each with `slug`, `name`, `description`, `avatarUrl` and, for
 * one that the user must authorize first, `authorizationUri` (and `authorized: true` once that is done).
 */
class RemoteAgents(private val file: Path) {
    fun list(): List<JsonObject> = state()?.arr("agents")?.mapNotNull { it.asObj() } ?: emptyList()

    fun find(slug: String?): JsonObject? = slug?.let { s -> list().firstOrNull { it.str("slug") == s } }

    /** The agent's authorization URI while the user has not yet authorized it. */
    fun pendingAuthorization(agent: JsonObject): String? =
        agent.str("authorizationUri")?.takeIf { agent.get("authorized")?.takeIf { it.isJsonPrimitive }?.asBoolean != true }

    private fun state(): JsonObject? = if (Files.isRegularFile(file)) JsonParser.parseString(Files.readString(file)).asObj() else null

    companion object {
        const val FILE = "remote-agents.json"
    }
}
