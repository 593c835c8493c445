// Stand-in for the real agent: content exclusion rules and `copilot/checkFileStatus`.
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Content exclusion as an organisation's policy would set it: glob patterns over the absolute file path
 * (`java.nio` glob syntax), one a line, in [rulesFile] (read on each request; `#` starts a comment line).
 * A file that a pattern matches is "blocked", with that rule as the reason; every other file is "included".
 */
class FileStatus(private val rulesFile: Path) {
    fun register(server: Server) {
        server.onRequest("copilot/checkFileStatus") { params -> status(params.asObj().requireStr("uri")) }
    }

    fun rules(): List<String> =
        if (!Files.isRegularFile(rulesFile)) emptyList()
        else Files.readAllLines(rulesFile).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    fun status(uri: String): JsonObject {
        val path = try { Paths.get(URI(uri)) } catch (e: Exception) { Paths.get(URI(uri).path ?: uri) }
        val rule = rules().firstOrNull { FileSystems.getDefault().getPathMatcher("glob:$it").matches(path) }
            ?: return obj("status" to "included")
        return obj("status" to "blocked", "reason" to "Content exclusion rule '$rule' excludes this file.")
    }

    fun isBlocked(uri: String?): Boolean = uri != null && status(uri).str("status") == "blocked"

    companion object {
        /** The rules file's name in the agent's state dir. */
        const val RULES_FILE = "content-exclusion.txt"
    }
}
