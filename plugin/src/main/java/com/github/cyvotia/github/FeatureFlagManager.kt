/*
 * Keeps one process-wide set of feature flags in memory; getFeatureFlags returns null until
 * setFeatureFlags is first called.
 */
package com.github.cyvotia.github

import com.github.cyvotia.featureflags.CopilotFeatureFlags

object FeatureFlagManager {
    private var featureFlags: CopilotFeatureFlags? = null

    fun setFeatureFlags(flags: CopilotFeatureFlags) {
        featureFlags = flags
    }

    fun getFeatureFlags(): CopilotFeatureFlags? {
        return featureFlags
    }
}
