/*
 * Takes a snapshot of the Agent and Custom Agent toggles from application settings as an immutable
 * value that ChatModeSettings reads.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.SettingKey

/**
 * Cached view of the Agent and Custom Agent toggles owned by CopilotApplicationSettings.
 */
data class ChatModeUserPreferences(
    val enableAgentMode: Boolean,
    val enableCustomAgent: Boolean,
) {
    companion object {
        /**
         * Only changes to these keys make ChatModeSettingsService reread the toggles. Any new
         * toggle read in fromSettings must be added here as well.
         */
        val RELEVANT_SETTING_KEYS: Set<SettingKey> = setOf(
            SettingKey.ENABLE_AGENT_MODE,
            SettingKey.ENABLE_CUSTOM_AGENT,
        )

        fun fromSettings(): ChatModeUserPreferences {
            val settings = CopilotApplicationSettings.settings()
            return ChatModeUserPreferences(
                enableAgentMode = settings.isAgentModeEnabled(),
                enableCustomAgent = settings.isCustomAgentEnabled(),
            )
        }
    }
}
