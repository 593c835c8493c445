/*
 * Helpers shared by tool call renderers. They decide whether error or input text is worth showing,
 * join result text parts and pretty-print text that looks like JSON, using one reusable Gson
 * instance.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

/**
 * Utility functions for tool call rendering
 * Shared by all tool call renderers
 */
object ToolCallUtils {
    private val prettyGson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Check if error string has meaningful content
     */
    fun isErrorMeaningful(error: String?): Boolean {
        if (error.isNullOrBlank()) return false
        // The literal "(empty)" counts as no error, the same as blank text.
        if (error == "(empty)") return false
        return true
    }

    /**
     * Check if input has meaningful content
     */
    fun isInputMeaningful(input: Map<String, Any?>?, inputMessage: String?): Boolean {
        // Input is meaningful if the map has entries, or if the map is null or empty but the
        // message is neither blank nor "(empty)".
        if (input == null || input.isEmpty()) {
            if (inputMessage.isNullOrBlank() || inputMessage == "(empty)") {
                return false
            }
        }
        return true
    }

    /**
     * Extract result content from list of results
     */
    fun extractResultContent(result: List<ToolCallResultData>?): String? {
        if (result.isNullOrEmpty()) return null
        // Null text values are dropped, and a blank joined result becomes null rather than empty
        // text.
        return result.mapNotNull { it.textValue }.joinToString("\n").takeIf { it.isNotBlank() }
    }

    /**
     * Try to format text as JSON if it looks like JSON
     */
    fun tryFormatAsJson(text: String?): String? {
        if (text.isNullOrBlank()) return text
        return try {
            val trimmed = text.trim()
            // Only text that starts with { or [ after trimming is parsed. On a parse failure, the
            // original untrimmed text is returned.
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val jsonElement = JsonParser.parseString(trimmed)
                prettyGson.toJson(jsonElement)
            } else {
                text
            }
        } catch (_: JsonSyntaxException) {
            text
        } catch (_: Exception) {
            text
        }
    }
}
