/*
 * Models preconditions as a sealed interface that has a Gson deserializer choosing the concrete
 * class from the JSON "type" field. The adapter reads the discriminator first and then hands the
 * whole object to a plain Gson instance bound to the matching data class.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

import kotlin.jvm.JvmField

sealed interface Precondition {
    val type: String
    val status: String

    companion object {
        /**
         * Exposed as a plain field on the companion, so Java code can read it directly.
         */
        @JvmField
        val typeAdapter: JsonDeserializer<Precondition> = object : JsonDeserializer<Precondition> {
            // This is a separate Gson, so adapters registered on the caller's Gson do not apply to
            // the subclasses' fields.
            private val gson = Gson()

            override fun deserialize(
                json: JsonElement,
                type: Type,
                context: JsonDeserializationContext,
            ): Precondition {
                val obj = json.asJsonObject
                // For example, {"type":"token",...} becomes a `TokenPrecondition`. Any unlisted
                // type name fails parsing with a `JsonParseException`.
                return when (val typeName = obj.get("type").asString) {
                    "reachability" -> gson.fromJson(obj, ReachabilityPrecondition::class.java)
                    "token" -> gson.fromJson(obj, TokenPrecondition::class.java)
                    "chat_enabled" -> gson.fromJson(obj, ChatEnabledPrecondition::class.java)
                    else -> throw JsonParseException("unknown precondition type: $typeName")
                }
            }
        }
    }
}
