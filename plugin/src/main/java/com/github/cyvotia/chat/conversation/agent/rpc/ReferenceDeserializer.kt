/*
 * Turns a JSON object into a Reference by switching on its "type" string and parsing the object as
 * the matching subclass with a separate Gson. Unmatched or missing types yield an UnknownReference
 * built from Reference.toStringOrNull of the raw object.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Custom Gson deserializer for Reference to handle oneOf discrimination based on 'type'.
 */
class ReferenceDeserializer : JsonDeserializer<Reference> {
    private val gson = Gson()

    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): Reference {
        val json = jsonElement.asJsonObject
        // The safe call maps a missing "type" to null, which falls to the else branch instead of
        // throwing.
        return when (json.get("type")?.asString) {
            "file" -> gson.fromJson(json, FileReference::class.java)
            "github.web-search" -> gson.fromJson(json, WebSearchReference::class.java)
            else -> UnknownReference(Reference.toStringOrNull(json))
        }
    }
}
