// Stand-in for the real agent: the models the user may chat with (`copilot/models`).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The model list read from a data file instead of the model service: the file named by the environment
 * variable `CYVOTIA_AGENT_MODELS_FILE`, else `models.json` beside this program's classes. Each entry of
 * `{"models": [...]}` names its id, name, family, scopes, the plans that include it, whether it is premium
 * (and its multiplier), whether it can see images, whether it is the chat default and its policy state
 * (`enabled` unless it says otherwise). Only the models the signed-in user's plan (the free one) includes are
 * listed. A policy the user sets (`copilot/setModelPolicy`) is kept in [policiesFile].
 */
class Models(private val auth: Auth, private val policiesFile: Path) {
    fun register(server: Server) {
        server.onRequest("copilot/models") { list() }
        server.onRequest("copilot/setModelPolicy") { params ->
            val p = params.asObj()
            val family = p.requireStr("modelFamily")
            entries().firstOrNull { it.str("id") == family || it.str("family") == family }
                ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "Unknown model $family")
            val policies = savedPolicies().apply { addProperty(family, p.requireStr("status")) }
            Files.createDirectories(policiesFile.parent)
            Files.writeString(policiesFile, policies.toString(), StandardCharsets.UTF_8)
            "OK"
        }
    }

    /** The name of the model [id] (an id or a family) when its policy is not enabled, else null. */
    fun notEnabled(id: String?): String? =
        entries().firstOrNull { it.str("id") == id || it.str("family") == id }?.takeIf { policy(it) != "enabled" }?.str("name")

    private fun policy(m: JsonObject): String =
        savedPolicies().let { it.str(m.str("id") ?: "") ?: it.str(m.str("family") ?: "") } ?: m.str("policy") ?: "enabled"

    private fun savedPolicies(): JsonObject =
        runCatching { JsonParser.parseString(Files.readString(policiesFile)).asObj() }.getOrNull() ?: JsonObject()

    private fun list(): List<JsonObject> {
        if (auth.user == null) throw RpcException(ErrorCodes.INVALID_REQUEST, "Not signed in")
        return entries().filter { m -> m.arr("plans")?.any { it.asString == PLAN } == true }.map { m ->
            obj(
                "id" to m.str("id"),
                "modelName" to m.str("name"),
                "modelFamily" to m.str("family"),
                "scopes" to (m.arr("scopes") ?: arr(emptyList<Any>())),
                "preview" to (m.bool("preview") ?: false),
                "isChatDefault" to (m.bool("chatDefault") ?: false),
                "isChatFallback" to (m.bool("chatFallback") ?: false),
                "modelPolicy" to obj("state" to policy(m)),
                "capabilities" to obj("supports" to obj("vision" to (m.bool("vision") ?: false))),
                "billing" to obj("isPremium" to (m.bool("premium") ?: false), "multiplier" to (m.get("multiplier")?.asDouble ?: 0.0)),
            )
        }
    }

    private fun entries(): List<JsonObject> {
        val text = System.getenv("CYVOTIA_AGENT_MODELS_FILE")?.takeIf { it.isNotBlank() }?.let { Files.readString(Paths.get(it)) }
            ?: Models::class.java.getResource("/models.json")?.readText()
            ?: return emptyList()
        return JsonParser.parseString(text).asObj().arr("models")?.mapNotNull { it.asObj() } ?: emptyList()
    }

    companion object {
        const val PLAN = "free"
    }
}
