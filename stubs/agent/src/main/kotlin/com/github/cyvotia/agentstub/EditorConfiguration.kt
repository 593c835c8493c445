// Stand-in for the real agent: the editor's settings, sent with setEditorInfo and workspace/didChangeConfiguration.
package com.github.cyvotia.agentstub

import com.google.gson.JsonElement

/**
 * Keeps the editor's settings as dotted keys (`http.proxy`, `github.copilot.agent.maxToolCallingLoop`, …)
 * and tells which of them a new configuration changes. Credentials are never shown.
 */
class EditorConfiguration {
    private var values: Map<String, String> = emptyMap()

    /** Takes [settings] as the current configuration and describes the keys whose value it changed. */
    fun update(settings: JsonElement?): List<String> {
        val next = LinkedHashMap<String, String>()
        flatten("", settings, next)
        val changed = next.filter { (key, value) -> values[key] != value }.map { (key, value) -> "$key=${shown(key, value)}" } +
            values.keys.filter { it !in next }.map { "$it removed" }
        values = next
        return changed
    }

    /** The current settings, one `key=value` each, credentials masked. */
    fun current(): List<String> = values.map { (key, value) -> "$key=${shown(key, value)}" }

    private fun flatten(prefix: String, element: JsonElement?, into: MutableMap<String, String>) {
        when {
            element == null || element.isJsonNull -> if (prefix.isNotEmpty()) into[prefix] = "null"
            element.isJsonObject -> element.asJsonObject.entrySet().forEach { (k, v) -> flatten(if (prefix.isEmpty()) k else "$prefix.$k", v, into) }
            element.isJsonArray -> element.asJsonArray.forEachIndexed { i, v -> flatten("$prefix[$i]", v, into) }
            else -> into[prefix] = element.asString
        }
    }

    private fun shown(key: String, value: String): String = when {
        SECRET.containsMatchIn(key) -> "***"
        value.length > MAX_SHOWN -> "(${value.length} characters)"
        else -> value
    }

    private companion object {
        val SECRET = Regex("authorization|password|token", RegexOption.IGNORE_CASE)
        const val MAX_SHOWN = 120
    }
}
