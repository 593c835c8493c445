// Stand-in for the real agent: bring-your-own-key models and API keys (`copilot/byok/*`).
package com.github.cyvotia.agentstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the user's own models and their providers' API keys in `byok.json` in the state folder. A model
 * is known by provider and id; a key by provider (and model, when given). Keys are never sent back, only
 * which providers (and models) have one.
 */
class Byok(private val file: Path) {
    fun register(server: Server) {
        server.onRequest("copilot/byok/listModels") { params ->
            val provider = params.asObj().str("providerName")
            obj("models" to models().filter { provider == null || it.str("providerName") == provider })
        }
        server.onRequest("copilot/byok/saveModel") { params ->
            val p = params.asObj() ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "No model")
            val provider = p.requireStr("providerName")
            val id = p.requireStr("modelId")
            update { state ->
                val models = state.arr("models")!!
                models.removeAll { it.asObj().str("providerName") == provider && it.asObj().str("modelId") == id }
                models.add(obj(
                    "modelId" to id, "providerName" to provider,
                    "isRegistered" to (p.bool("isRegistered") ?: false), "isCustomModel" to (p.bool("isCustomModel") ?: false),
                    "deploymentUrl" to p.str("deploymentUrl"), "modelCapabilities" to p.obj("modelCapabilities"),
                ))
                p.str("apiKey")?.let { key -> setKey(state, provider, id, key) }
            }
            obj("success" to true)
        }
        server.onRequest("copilot/byok/deleteModel") { params ->
            val p = params.asObj()
            val provider = p.requireStr("providerName")
            val id = p.requireStr("modelId")
            var removed = false
            update { state ->
                removed = state.arr("models")!!.removeAll { it.asObj().str("providerName") == provider && it.asObj().str("modelId") == id }
            }
            obj("success" to removed)
        }
        server.onRequest("copilot/byok/listApiKeys") { params ->
            val p = params.asObj()
            val provider = p.str("providerName")
            val model = p.str("modelId")
            val keys = state().arr("apiKeys")!!.mapNotNull { it.asObj() }
                .filter { (provider == null || it.str("providerName") == provider) && (model == null || it.str("modelId") == model) }
                .map { obj("providerName" to it.str("providerName"), "modelId" to it.str("modelId")) }
            obj("apiKeys" to keys)
        }
        server.onRequest("copilot/byok/saveApiKey") { params ->
            val p = params.asObj()
            val provider = p.requireStr("providerName")
            val key = p.requireStr("apiKey")
            update { state -> setKey(state, provider, p.str("modelId"), key) }
            obj("success" to true)
        }
        server.onRequest("copilot/byok/deleteApiKey") { params ->
            val provider = params.asObj().requireStr("providerName")
            var removed = false
            update { state -> removed = state.arr("apiKeys")!!.removeAll { it.asObj().str("providerName") == provider } }
            obj("success" to removed)
        }
    }

    private fun models(): List<JsonObject> = state().arr("models")!!.mapNotNull { it.asObj() }

    private fun setKey(state: JsonObject, provider: String, model: String?, key: String) {
        val keys = state.arr("apiKeys")!!
        keys.removeAll { it.asObj().str("providerName") == provider && it.asObj().str("modelId") == model }
        keys.add(obj("providerName" to provider, "modelId" to model, "apiKey" to key))
    }

    @Synchronized
    private fun state(): JsonObject {
        val state = if (Files.isRegularFile(file)) JsonParser.parseString(Files.readString(file)).asObj() ?: JsonObject() else JsonObject()
        if (state.arr("models") == null) state.add("models", arr(emptyList<Any>()))
        if (state.arr("apiKeys") == null) state.add("apiKeys", arr(emptyList<Any>()))
        return state
    }

    @Synchronized
    private fun update(change: (JsonObject) -> Unit) {
        val state = state()
        change(state)
        Files.createDirectories(file.parent)
        Files.writeString(file, gson.toJson(state), StandardCharsets.UTF_8)
    }
}
