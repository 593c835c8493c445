/*
 * Combines a feature flag with a user setting to decide whether the coding agent is on. Both
 * overloads require editor preview and the application's coding-agent setting to be true.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.settings.CopilotApplicationSettings

public object Utils {
    /**
     * Determines if the coding agent feature is enabled based on feature flags and application settings.
     * This returns true if the editor preview is enabled and the coding agent setting is enabled.
     *
     * @param featureFlags Feature flags from the Copilot model
     * @return true if the coding agent feature is enabled, false otherwise
     */
    public fun isCodingAgentFeatureEnabled(featureFlags: CopilotFeatureFlags): Boolean {
        return featureFlags.isEditorPreviewEnabled && isCodingAgentSettingEnabled()
    }

    /**
     * Reads the flags cached in FeatureFlagManager, so it returns false until flags have been
     * stored there.
     */
    public fun isCodingAgentFeatureEnabled(): Boolean =
        FeatureFlagManager.isEditorPreviewEnabled() && isCodingAgentSettingEnabled()

    private fun isCodingAgentSettingEnabled(): Boolean =
        CopilotApplicationSettings.settings().isCodingAgentEnabled()
}
