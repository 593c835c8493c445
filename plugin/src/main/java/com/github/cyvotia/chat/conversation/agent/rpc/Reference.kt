/*
 * Turns a JSON object into a Reference chosen by its "type" field: "file" becomes FileReference,
 * "github.web-search" becomes WebSearchReference, and any other value becomes UnknownReference
 * holding the object's JSON text.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

sealed interface Reference {
    val type: String

    companion object {
        /** The object written out as JSON text, or null when that fails. */
        fun toStringOrNull(json: JsonObject): String? {
            return try {
                json.toString()
            } catch (_: Throwable) {
                null
            }
        }

        @JvmField
        val typeAdapter: JsonDeserializer<Reference> = object : JsonDeserializer<Reference> {
            // A fresh Gson with no adapters registered, so decoding the concrete classes never
            // comes back into this deserializer.
            private val gson = Gson()

            override fun deserialize(
                jsonElement: JsonElement,
                type: Type,
                context: JsonDeserializationContext,
            ): Reference {
                val json = jsonElement.asJsonObject
                // If the "type" key is missing, the value is null and the object falls through to
                // UnknownReference.
                return when (json.get("type")?.asString) {
                    "file" -> gson.fromJson(json, FileReference::class.java)
                    "github.web-search" -> gson.fromJson(json, WebSearchReference::class.java)
                    else -> UnknownReference(toStringOrNull(json))
                }
            }
        }
    }
}
