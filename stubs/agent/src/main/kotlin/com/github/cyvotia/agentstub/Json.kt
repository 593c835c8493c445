// Stand-in for the real agent: small JSON helpers over gson's tree model.
package com.github.cyvotia.agentstub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** A JSON-RPC error to answer a request with. */
class RpcException(val code: Int, message: String, val data: JsonElement? = null) : RuntimeException(message)

object ErrorCodes {
    const val PARSE_ERROR = -32700
    const val INVALID_REQUEST = -32600
    const val METHOD_NOT_FOUND = -32601
    const val INVALID_PARAMS = -32602
    const val INTERNAL_ERROR = -32603
    const val SERVER_NOT_INITIALIZED = -32002
    const val REQUEST_CANCELLED = -32800
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, toJson(v)) } }

fun arr(items: Iterable<Any?>): JsonArray = JsonArray().apply { items.forEach { add(toJson(it)) } }

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), toJson(v)) } }
    is Iterable<*> -> arr(value)
    else -> gson.toJsonTree(value)
}

fun JsonElement?.asObj(): JsonObject? = if (this != null && isJsonObject) asJsonObject else null

fun JsonObject?.obj(name: String): JsonObject? = this?.get(name).asObj()

fun JsonObject?.arr(name: String): JsonArray? = this?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray

fun JsonObject?.str(name: String): String? = this?.get(name)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject?.int(name: String): Int? = this?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

fun JsonObject?.bool(name: String): Boolean? = this?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

fun JsonObject?.requireStr(name: String): String =
    str(name) ?: throw RpcException(ErrorCodes.INVALID_PARAMS, "missing string parameter '$name'")
