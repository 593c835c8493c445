package com.github.cyvotia.settings

/**
 * IDs for all [com.intellij.openapi.options.Configurable][com.intellij.openapi.options.Configurable] instances in the settings module.
 *
 * These IDs are used for programmatic navigation via [SettingsNavigationUtil].
 */
object SettingsConfigurableIds {
    /** Root Configurable. */
    const val APPLICATION: String = "com.github.cyvotia.settings.ApplicationConfigurable"

    /** Sub-group: General. */
    const val GENERAL: String = "com.github.cyvotia.settings.general.GeneralConfigurable"

    /** Sub-group: Chat settings. */
    const val CHAT: String = "com.github.cyvotia.settings.chat.ChatConfigurable"

    /** Sub-group: Inline Completions. */
    const val COMPLETIONS: String = "com.github.cyvotia.settings.completions.CompletionsConfigurable"

    /** Sub-group: Customization. */
    const val CUSTOMIZATION: String = "com.github.cyvotia.settings.customization.CustomizationConfigurable"

    /** Sub-group: Keymap. */
    const val KEYMAP: String = "com.github.cyvotia.settings.keymap.KeymapConfigurable"

    /** Sub-group: MCP Servers. */
    const val MCP: String = "com.github.cyvotia.settings.mcp.McpConfigurable"

    /** Sub-group: Network / Proxy. */
    const val NETWORK: String = "com.github.cyvotia.settings.network.NetworkConfigurable"
}
