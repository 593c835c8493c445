/*
 * Turns a JSON object into a Precondition by reading its "type" string and parsing the whole
 * object as the matching subclass. Any type name without a branch becomes an UnknownPrecondition
 * that keeps only that name.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Custom Gson deserializer for Precondition to handle oneOf discrimination based on 'type'.
 */
class PreconditionDeserializer : JsonDeserializer<Precondition> {
    private val gson = Gson()

    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Precondition {
        val obj = json.asJsonObject
        // If "type" is absent, get returns null and asString throws here, so such input never
        // reaches the else branch.
        val preconditionType = obj.get("type").asString
        return when (preconditionType) {
            "token" -> gson.fromJson(obj, TokenPrecondition::class.java)
            "chat_enabled" -> gson.fromJson(obj, ChatEnabledPrecondition::class.java)
            else -> UnknownPrecondition(preconditionType)
        }
    }
}
