/*
 * Builds and reads agent protocol messages. request, notification and response wrap params or
 * results in JSON-RPC objects through one shared Gson. frame turns such an object into the bytes
 * to write, and parseResponse reads results back with the same adapters.
 */
package com.github.cyvotia.lang.agent.rpc

import com.github.cyvotia.chat.conversation.agent.rpc.Precondition
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.ReferenceDeserializer
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * JSON of the agent protocol: one Gson for both directions, and the JSON-RPC 2.0 envelopes.
 */
object JsonRPC {
    /**
     * Java code reads this as a static field; every message built or parsed here goes through it
     * and its three registered adapters.
     */
    @JvmField
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(VirtualFileUri::class.java, VirtualFileUri.TypeAdapter())
        .registerTypeAdapter(Precondition::class.java, Precondition.typeAdapter)
        .registerTypeAdapter(Reference::class.java, ReferenceDeserializer())
        .create()

    /** Parses a result or params element into [type]; a JSON null gives null. */
    @JvmStatic
    fun <T> parseResponse(message: JsonElement?, type: Type): T =
        gson.fromJson(message ?: JsonNull.INSTANCE, type)

    @JvmStatic
    fun <T> parseResponse(message: JsonElement?, type: Class<T>): T =
        gson.fromJson(message ?: JsonNull.INSTANCE, type)

    /**
     * A null params is written as "params": null rather than left out.
     */
    @JvmStatic
    fun request(id: Int, method: String, params: Any?): JsonObject = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        addProperty("id", id)
        addProperty("method", method)
        add("params", toJson(params))
    }

    /**
     * The same envelope as a request, but without an id.
     */
    @JvmStatic
    fun notification(method: String, params: Any?): JsonObject = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        addProperty("method", method)
        add("params", toJson(params))
    }

    /**
     * With an error the object gets "error" and no "result"; otherwise "result" is written, with
     * null becoming JSON null. The id is copied as the agent sent it.
     */
    @JvmStatic
    fun response(response: JsonRpcClientResponse): JsonObject = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", response.id)
        val error = response.error
        if (error != null) add("error", gson.toJsonTree(error)) else add("result", toJson(response.result))
    }

    @JvmStatic
    fun toJson(value: Any?): JsonElement = if (value == null) JsonNull.INSTANCE else gson.toJsonTree(value)

    /** The LSP base-protocol frame of one message: header and UTF-8 body. */
    @JvmStatic
    fun frame(message: JsonObject): ByteArray {
        // Content-Length counts UTF-8 bytes, not characters: "{}" gives a 2-byte body, and each é
        // adds two bytes.
        val body = gson.toJson(message).toByteArray(Charsets.UTF_8)
        val header = "Content-Length: ${body.size}\r\n\r\n".toByteArray(Charsets.US_ASCII)
        return header + body
    }
}
