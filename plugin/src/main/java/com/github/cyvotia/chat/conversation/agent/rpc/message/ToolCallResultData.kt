package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * One part of a tool call's result as the agent reports it: its type (`text` for plain text) and
 * its value.
 */
data class ToolCallResultData(
    @SerializedName("type") val type: String? = null,
    @SerializedName("value") val value: JsonElement? = null,
) {
    /** The value as text: a string value as it is, any other value as its JSON; null without a value. */
    val textValue: String?
        get() = when {
            value == null || value.isJsonNull -> null
            value.isJsonPrimitive -> value.asString
            else -> value.toString()
        }
}
