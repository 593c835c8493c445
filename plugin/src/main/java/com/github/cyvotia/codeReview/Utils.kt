/*
 * Decides whether code review is available: the feature flag and the user's application setting
 * must both be on.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.settings.CopilotApplicationSettings

/**
 * Utility functions for code review feature
 */
object Utils {
    /**
     * The && short-circuits, so the setting is read only when the flag is on.
     */
    fun isCodeReviewFeatureEnabled(): Boolean {
        return FeatureFlagManager.isCodeReviewEnabled() && isCodeReviewSettingEnabled()
    }

    /**
     * The setting whether inline code review is enabled in the settings.
     */
    private fun isCodeReviewSettingEnabled(): Boolean =
        CopilotApplicationSettings.settings().isCodeReviewEnabled()
}
