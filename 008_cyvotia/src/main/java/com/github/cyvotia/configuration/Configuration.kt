/*
 * Resolves string settings from a JVM system property first, then optionally from an environment
 * variable derived from its name, and falls back to the string "false".
 */
package com.github.cyvotia.configuration

internal object Configuration {
    const val CHAT_DEBUG_TOOLS = "github.copilot.advanced.debug.conversation.tools"
    /**
     * Only a case-insensitive "true" enables debug tools; any other value, or none, reads as
     * disabled.
     */
    fun isChatDebugToolsEnabled(checkEnvironment: Boolean = true): Boolean =
        get(CHAT_DEBUG_TOOLS, checkEnvironment).equals("true", ignoreCase = true)

    /**
     * Example: with no system property set, CHAT_DEBUG_TOOLS is looked up as
     * GITHUB_COPILOT_ADVANCED_DEBUG_CONVERSATION_TOOLS. If that is unset or checkEnvironment is
     * false, "false" is returned.
     */
    fun get(propertyName: String, checkEnvironment: Boolean = true): String =
        System.getProperty(propertyName) ?: (if (checkEnvironment) System.getenv(convertPropertyToEnv(propertyName)) else null) ?: "false"

    /**
     * Converts a property name like 'github.copilot.advanced.debug' into the env var name 'GITHUB_COPILOT_ADVANCED_DEBUG'
     */
    fun convertPropertyToEnv(propertyName: String): String {
        return propertyName.split(".").joinToString("_") { it.uppercase() }
    }
}
