package com.github.cyvotia.settings

/**
 * The empty default body lets implementers ignore the callback.
 */
interface CopilotSettingsListener {
    /**
     * Called when a global setting changes.
     *
     * @param key the typed key identifying which setting changed.
     */
    fun onSettingsChanged(key: SettingKey) {
    }
}
