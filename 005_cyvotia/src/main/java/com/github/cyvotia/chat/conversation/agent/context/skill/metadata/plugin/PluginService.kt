/*
 * Answers whether IDE plugins are enabled by looking them up in the plugin manager. Every
 * `Plugin`-based helper here funnels into the one string-based check.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId

fun PluginService(): PluginService = object : PluginService {
    // A plugin that is missing, or any lookup failure, counts as disabled.
    override fun isPluginEnabled(pluginId: String): Boolean = try {
        PluginManagerCore.getPlugin(PluginId.getId(pluginId))?.isEnabled ?: false
    } catch (_: Throwable) {
        false
    }
}

fun PluginService.isPluginEnabled(plugin: Plugin): Boolean =
    isPluginEnabled(plugin.id)

/**
 * Returns null when the plugin is disabled, and also when `block` itself returns null, so callers
 * cannot tell those two cases apart.
 */
fun <T : Any?> PluginService.ifPluginEnabled(
    plugin: Plugin,
    block: () -> T
): T? = if (isPluginEnabled(plugin)) block() else null

fun PluginService.isGoPluginEnabled(): Boolean = isPluginEnabled(Plugin.GO)

fun PluginService.isJavaPluginEnabled(): Boolean = isPluginEnabled(Plugin.JAVA)

fun PluginService.isKotlinPluginEnabled(): Boolean = isPluginEnabled(Plugin.KOTLIN)

fun PluginService.isPythonPluginEnabled(): Boolean = isPluginEnabled(Plugin.PYTHON)

fun PluginService.isPythonCommunityPluginEnabled(): Boolean = isPluginEnabled(Plugin.PYTHON_COMMUNITY)

/**
 * True when either Python plugin identifier is enabled.
 */
fun PluginService.isAnyPythonPluginEnabled(): Boolean =
    isPythonPluginEnabled() || isPythonCommunityPluginEnabled()
