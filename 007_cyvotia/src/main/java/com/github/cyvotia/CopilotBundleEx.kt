/*
 * Looks up display strings in CopilotBundle, with optional format arguments. Each nested object
 * adds its own key prefix, such as "deviceAuth." or "applicationConfigurable.", before forwarding
 * to the outer get. Every label is a val, so it is read once, when its object is first accessed,
 * and is not read again later.
 */
package com.github.cyvotia

internal object CopilotBundleEx {
    fun get(key: String): String = CopilotBundle.get(key)
    /**
     * The params array is spread back into varargs so that CopilotBundle receives the arguments
     * one by one.
     */
    fun get(key: String, vararg params: Any): String = CopilotBundle.get(key, *params)

    object DeviceAuth {
        // For example, get("copyTooltip") looks up the key "deviceAuth.copyTooltip".
        fun get(key: String): String = CopilotBundleEx.get("deviceAuth.$key")

        val websiteLabel = get("website.label")
        val codeLabel = get("code.label")
        val copyTooltip = get("copyTooltip")
        val dialogDescription = get("dialog.description")
    }

    object ApplicationConfigurable {
        /**
         * For example, get("channel.label") looks up the key
         * "applicationConfigurable.channel.label".
         */
        fun get(key: String): String = CopilotBundleEx.get("applicationConfigurable.$key")

        val generalGroup = get("general.group")
        val settingsLink = get("settingLink")
        val proxyLink = get("proxyLink")
        val editorGroup = get("editor.group")
        val enableCompletionsLabel = get("enableCompletions.label")
        val ideCompletionsText = get("ideCompletions.text")
        val enableInlayTextColorLabel = get("enableInlayTextColor.label")
        val enableInlayTextColorSettingLink = get("enableInlayTextColor.settingLink")
        val pluginGroup = get("plugin.group")
        val channelLabel = get("channel.label")
        val checkForUpdatesLabel = get("checkForUpdates.label")
        val languagesGroup = get("languages.group")
        val languagesEnabledLabel = get("languages.enabledLabel")
    }
}
