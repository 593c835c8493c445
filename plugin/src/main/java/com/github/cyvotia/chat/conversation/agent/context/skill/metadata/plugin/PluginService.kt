package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId

/**
 * Service for detecting installed IntelliJ platform plugins.
 *
 * Provides utilities to safely check for plugins that may not be installed without causing
 * exceptions. This is useful for conditionally enabling features that depend on optional
 * plugins.
 */
interface PluginService {
    /**
     * Checks if an IntelliJ platform plugin is enabled and available.
     *
     * Gracefully handles missing plugins without throwing exceptions, returning false instead.
     * Useful for conditionally enabling features based on optional plugin availability.
     *
     * @param pluginId the IntelliJ plugin ID to check (e.g., "org.jetbrains.plugins.go")
     * @return true if the plugin is installed and enabled, false otherwise
     */
    fun isPluginEnabled(pluginId: String): Boolean
}

/**
 * Standard implementation of PluginService using IntelliJ's PluginManagerCore.
 *
 * Safely checks for plugin availability by querying IntelliJ's plugin registry,
 * with exception handling to prevent crashes when plugins are not installed.
 */
fun PluginService(): PluginService {
    // Each call returns a new stateless instance. Nothing is cached, so enablement is re-read from
    // PluginManagerCore on every check.
    return object : PluginService {
        override fun isPluginEnabled(pluginId: String): Boolean {
            return try {
                // An id that is not installed makes getPlugin return null, which maps to false.
                val plugin = PluginManagerCore.getPlugin(PluginId.getId(pluginId))
                plugin?.isEnabled ?: false
            } catch (_: Throwable) {
                false
            }
        }
    }
}

/**
 * Checks if an IntelliJ platform plugin is available using a type-safe enum.
 *
 * @param plugin the [Plugin] enum value to check
 * @return true if the plugin is installed and enabled, false otherwise
 */
fun PluginService.isPluginEnabled(plugin: Plugin): Boolean {
    return isPluginEnabled(plugin.id)
}

/**
 * Executes a block of code if a plugin is enabled, returns null otherwise.
 *
 * Useful for casting or feature detection that involves optional plugins.
 *
 * @param T the return type of the block
 * @param plugin the [Plugin] to check before execution
 * @param block the block to execute if the plugin is enabled
 * @return the result of the block if the plugin is enabled, null otherwise
 */
fun <T> PluginService.ifPluginEnabled(plugin: Plugin, block: () -> T): T? {
    // The block runs only when the plugin is enabled. A block that itself returns null looks the
    // same to callers as a disabled plugin.
    return if (isPluginEnabled(plugin)) block() else null
}

/**
 * Checks if the Go plugin is installed and available.
 *
 * Convenience method for checking [Plugin.GO].
 *
 * @return true if the Go plugin is installed and available
 */
fun PluginService.isGoPluginEnabled(): Boolean {
    return isPluginEnabled(Plugin.GO)
}

/**
 * Checks if the Java plugin is installed and available.
 *
 * Convenience method for checking [Plugin.JAVA].
 *
 * @return true if the Java plugin is installed and available
 */
fun PluginService.isJavaPluginEnabled(): Boolean {
    return isPluginEnabled(Plugin.JAVA)
}

/**
 * Checks if the Kotlin plugin is installed and available.
 *
 * Convenience method for checking [Plugin.KOTLIN].
 *
 * @return true if the Kotlin plugin is installed and available
 */
fun PluginService.isKotlinPluginEnabled(): Boolean {
    return isPluginEnabled(Plugin.KOTLIN)
}

/**
 * Checks if the Python plugin is installed and available.
 *
 * Convenience method for checking [Plugin.PYTHON].
 *
 * @return true if the Python plugin is installed and available
 */
fun PluginService.isPythonPluginEnabled(): Boolean {
    return isPluginEnabled(Plugin.PYTHON)
}

/**
 * Checks if the Python Community plugin is installed and available.
 *
 * Convenience method for checking [Plugin.PYTHON_COMMUNITY].
 *
 * @return true if the Python Community plugin is installed and available
 */
fun PluginService.isPythonCommunityPluginEnabled(): Boolean {
    return isPluginEnabled(Plugin.PYTHON_COMMUNITY)
}

/**
 * Checks if either Python plugin is available.
 *
 * Returns true if either the commercial Python plugin OR the community version is installed.
 * Useful when either can provide the same functionality.
 *
 * @return true if either Python or Python Community plugin is installed
 */
fun PluginService.isAnyPythonPluginEnabled(): Boolean {
    // Short-circuits, so the community plugin is checked only when PYTHON is not enabled.
    return isPythonPluginEnabled() || isPythonCommunityPluginEnabled()
}

/**
 * Checks if the YAML plugin is installed and available, with the given [pluginService].
 *
 * @return true if the YAML plugin is installed and available
 */
fun isYamlPluginEnabled(pluginService: PluginService): Boolean {
    return pluginService.isPluginEnabled(Plugin.YAML)
}

/**
 * Checks if the Markdown plugin is installed and available, with the given [pluginService].
 *
 * @return true if the Markdown plugin is installed and available
 */
fun isMarkdownPluginEnabled(pluginService: PluginService): Boolean {
    return pluginService.isPluginEnabled(Plugin.MARKDOWN)
}
