/*
 * Keeps the latest feature flags and user toggles in two state flows and exposes their combination
 * as a ChatModeSettings flow for the project. Both flows start from the current values at
 * construction. Message bus listeners then replace the flags on every flags event and reread the
 * toggles when a relevant setting changes, so settings follows both sources.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotSettingsListener
import com.github.cyvotia.settings.SettingKey
import com.github.cyvotia.util.combineStates
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Project-level service that centralizes Agent and Custom Agent enablement.
 */
@Service(Service.Level.PROJECT)
class ChatModeSettingsService(project: Project, coroutineScope: CoroutineScope) : Disposable.Default {
    private val _featureFlags = MutableStateFlow(FeatureFlagManager.getFeatureFlags())
    private val _userPreferences = MutableStateFlow(ChatModeUserPreferences.fromSettings())

    /**
     * Each value is built by the secondary ChatModeSettings constructor from the current flags and
     * preferences.
     */
    val settings: StateFlow<ChatModeSettings> = combineStates(_featureFlags, _userPreferences) { flags, userPreferences ->
        ChatModeSettings(flags, userPreferences)
    }

    init {
        // The connections are tied to coroutineScope, so the listeners are disconnected when that
        // scope ends.
        project.messageBus.connect(coroutineScope).subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { _featureFlags.value = it },
        )

        project.messageBus.connect(coroutineScope).subscribe(
            CopilotApplicationState.SETTINGS_TOPIC,
            object : CopilotSettingsListener {
                override fun onSettingsChanged(key: SettingKey) {
                    // Changes to other settings are ignored, so unrelated edits do not trigger a
                    // reread of application settings.
                    if (key in ChatModeUserPreferences.RELEVANT_SETTING_KEYS) {
                        _userPreferences.value = ChatModeUserPreferences.fromSettings()
                    }
                }
            },
        )
    }
}
