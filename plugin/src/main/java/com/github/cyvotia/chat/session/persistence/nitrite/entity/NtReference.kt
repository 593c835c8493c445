/*
 * Wraps a referenced URI and supplies a Jackson module, so each reference is written and read as a
 * bare JSON string rather than an object.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule

/** A file a message referenced, by its URI. */
data class NtReference(val uri: String = "") {
    /**
     * The module takes effect only once it is registered with the object mapper the store uses.
     */
    companion object {
        /** Stores each reference as its plain URI string. */
        val jacksonModule: Module = SimpleModule("NtReference")
            .addSerializer(NtReference::class.java, object : JsonSerializer<NtReference>() {
                override fun serialize(value: NtReference, gen: JsonGenerator, serializers: SerializerProvider) =
                    gen.writeString(value.uri)
            })
            .addDeserializer(NtReference::class.java, object : JsonDeserializer<NtReference>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext) = NtReference(p.valueAsString)
            })
    }
}
