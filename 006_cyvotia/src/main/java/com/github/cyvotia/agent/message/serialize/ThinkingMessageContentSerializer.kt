/*
 * Writes Thinking contents as a flat JSON object with id, content and isComplete. The title is
 * written only when it is not "Thinking". Deserialization reads these fields back and restores
 * defaults for any that are absent.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Serializes Thinking message contents to and from JSON strings.
 */
object ThinkingMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Thinking>() {
    override val messageType: Class<MessageContent.Thinking> = MessageContent.Thinking::class.java
    override val messageTypeName: String = "Thinking"

    override fun serializeTyped(message: MessageContent.Thinking): String? {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", message.id)
        jsonObject.addProperty("content", message.content)
        jsonObject.addProperty("isComplete", message.isComplete)
        // The default title is omitted and restored on deserialization
        if (message.title != "Thinking") {
            jsonObject.addProperty("title", message.title)
        }
        return gson.toJson(jsonObject)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Thinking {
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }

        // Malformed JSON fails inside Gson's parser, and valid JSON that is not an object fails at
        // asJsonObject, so neither reaches the field reads.
        val jsonObject = JsonParser.parseString(serialized).asJsonObject
        val id = jsonObject.get("id")?.asString ?: throw IllegalArgumentException("Missing required field: id")
        val content = jsonObject.get("content")?.asString ?: throw IllegalArgumentException("Missing required field: content")
        // A missing isComplete counts as true, so only an explicit false gives false; for example,
        // {"id":"a","content":"x"} yields isComplete true and title "Thinking".
        val isComplete = jsonObject.get("isComplete")?.asBoolean != false
        val title = jsonObject.get("title")?.asString ?: "Thinking"

        // The constructor takes only id and content, so isComplete and title are assigned
        // afterwards on the new instance.
        return MessageContent.Thinking(id, content).apply {
            this.isComplete = isComplete
            this.title = title
        }
    }
}
