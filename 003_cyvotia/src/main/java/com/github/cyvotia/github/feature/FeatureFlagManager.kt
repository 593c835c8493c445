/*
 * Holds one process-wide CopilotFeatureFlags value, null until setFeatureFlags is first called,
 * with each later call replacing it.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlags

object FeatureFlagManager {
    private var featureFlags: CopilotFeatureFlags? = null

    fun setFeatureFlags(flags: CopilotFeatureFlags) {
        featureFlags = flags
    }

    fun getFeatureFlags(): CopilotFeatureFlags? = featureFlags
}
