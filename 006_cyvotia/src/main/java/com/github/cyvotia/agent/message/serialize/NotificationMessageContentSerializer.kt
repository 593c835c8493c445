/*
 * Converts Notification contents to and from JSON by letting the shared gson instance map the
 * whole object reflectively, with no hand-built field list.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Serializes Notification message contents to and from JSON strings.
 */
object NotificationMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Notification>() {
    override val messageType: Class<MessageContent.Notification> = MessageContent.Notification::class.java
    override val messageTypeName: String = "Notification"

    override fun serializeTyped(message: MessageContent.Notification): String? {
        return gson.toJson(message)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Notification {
        // This rejects null or empty input with IllegalArgumentException, because Gson returns
        // null for empty input and that would break the non-null return type.
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }
        return gson.fromJson(serialized, MessageContent.Notification::class.java)
    }
}
