// Stand-in for the real agent: asks the client for the context skills it offered ("conversation/context")
// while a turn is answered, and turns their answers into lines of the reply.
package com.github.cyvotia.agentstub

import com.google.gson.JsonElement
import java.util.concurrent.TimeUnit

/**
 * Resolves the client's skills for a turn. [resolve] waits for the client's answers, so it must run off
 * the thread that reads the client's messages (for example on the thread that streams the reply).
 */
class ContextSkills(private val server: Server) {
    /** Each skill's result by skill id; skills that answer nothing, an error or not in time are left out. */
    fun resolve(conversationId: String, turnId: String, skillIds: List<String>): Map<String, JsonElement> =
        skillIds.mapNotNull { id ->
            val answer = runCatching {
                server.request("conversation/context", obj("conversationId" to conversationId, "turnId" to turnId, "skillId" to id))
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }.getOrNull()
            // the client answers a [result, error] pair
            val result = answer?.takeIf { it.isJsonArray }?.asJsonArray?.firstOrNull()
            result?.takeIf { !it.isJsonNull }?.let { id to it }
        }.toMap()

    /** The skills worth asking for [request]: the test failures only when it mentions a failing test. */
    fun wanted(skillIds: List<String>, request: String): List<String> =
        skillIds.filter { it != "test-failures" || (request.contains("test", ignoreCase = true) && request.contains("fail", ignoreCase = true)) }

    /** Lines that tell what the resolved skills say, for the reply. */
    fun describe(resolved: Map<String, JsonElement>): String {
        val out = StringBuilder()
        resolved.forEach { (id, value) ->
            val o = value.asObj()
            val line = when (id) {
                "recent-files" -> o.arr("files")?.mapNotNull { it.asObj().str("uri")?.substringAfterLast('/') }
                    ?.joinToString(", ")?.let { "Open and recent files: $it" }
                "project-metadata" -> "Project language: ${o.obj("language").str("name")}" +
                    o.arr("buildTools")?.mapNotNull { it.asObj().str("name") }?.takeIf { it.isNotEmpty() }?.joinToString(", ", ", build tools: ").orEmpty() +
                    o.arr("libraries")?.mapNotNull { it.asObj().str("name") }?.takeIf { it.isNotEmpty() }?.joinToString(", ", ", libraries: ").orEmpty()
                "project-labels" -> o.arr("labels")?.joinToString(", ") { it.asString }?.let { "Project labels: $it" }
                "problems-in-active-document" -> o.arr("problems")?.let { problems ->
                    "Problems in ${o.str("uri")?.substringAfterLast('/')}: " + problems.mapNotNull { it.asObj() }.joinToString("; ") { p ->
                        "line ${(p.obj("range").obj("start").int("line") ?: 0) + 1}: ${p.str("message")}"
                    }
                }
                "test-context" -> "Current file ${o.str("currentFileUri")?.substringAfterLast('/')}" +
                    (o.str("testFileUri")?.let { ", its test ${it.substringAfterLast('/')}" } ?: "") +
                    (o.str("sourceFileUri")?.let { ", tests ${it.substringAfterLast('/')}" } ?: "")
                "test-failures" -> o.arr("failures")?.mapNotNull { it.asObj() }?.joinToString("; ") { f ->
                    "${f.str("testSuite")?.let { "$it." } ?: ""}${f.str("testName")} in ${f.str("testFileUri")?.substringAfterLast('/')}: " +
                        (f.str("failureReason")?.trim()?.lines()?.firstOrNull() ?: "no message")
                }?.let { "Failing tests: $it" }
                "runtime-logs" -> value.takeIf { it.isJsonPrimitive }?.asString?.trim()?.lines()?.lastOrNull()?.let { "Last line of the run: $it" }
                else -> "$id: $value"
            }
            if (line != null) out.append("- ").append(line).append('\n')
        }
        return out.toString()
    }

    companion object {
        const val TIMEOUT_SECONDS = 10L
    }
}
