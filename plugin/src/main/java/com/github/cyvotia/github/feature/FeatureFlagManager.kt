/*
 * Holds the last feature flags passed to setFeatureFlags and answers feature questions from them.
 * Until flags are set, every flag-based check returns false. Several features share the
 * editor-preview flag. The build and test checks ignore the flags and read the plugin version, a
 * JVM property and an environment variable instead.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.featureflags.CopilotFeatureFlags

public object FeatureFlagManager {
    private var featureFlags: CopilotFeatureFlags? = null

    fun setFeatureFlags(flags: CopilotFeatureFlags) {
        featureFlags = flags
    }

    fun getFeatureFlags(): CopilotFeatureFlags? = featureFlags

    fun isMcpEnabled() = featureFlags?.isMcpEnabled ?: false

    fun isEditorPreviewEnabled() = featureFlags?.isEditorPreviewEnabled ?: false

    /**
     * Determines if a request should use Agent mode by default.
     * This requires both:
     * 1. isAgentAsDefault feature flag to be true
     * 2. isAgentModeEnabled feature flag to be true (main gate for agent mode availability)
     */
    fun isAgentAsDefault(): Boolean {
        val useAgentDefault = featureFlags?.isAgentAsDefault ?: false
        val agentModeEnabled = featureFlags?.isAgentModeEnabled ?: false
        return agentModeEnabled && useAgentDefault
    }

    fun isMcpRegistryEnabled() = isEditorPreviewEnabled()

    fun isMcpRegistryAllowlistEnabled() = isEditorPreviewEnabled()

    fun isBYOKEnabled() = featureFlags?.isBYOKEnabled ?: false

    fun isCodeReviewEnabled() = featureFlags?.isCodeReviewEnabled ?: false

    fun isDataMigrationCompleted() = featureFlags?.isDataMigrationCompleted ?: false

    /**
     * Determines whether the custom agent configuration feature is enabled.
     * Tied to editor preview.
     */
    fun isCustomAgentEnabled(): Boolean = isEditorPreviewEnabled()

    /**
     * True only when the version string equals this exact value.
     */
    fun isLocalDevelopmentBuild(): Boolean = CopilotPlugin.getVersion() == "42.0.0.0"

    /**
     * Matches "nightly" anywhere in the version, ignoring case.
     */
    fun isNightlyBuild(): Boolean = CopilotPlugin.getVersion().contains("nightly", ignoreCase = true)

    fun isIntegrationTestRun(): Boolean {
        // The system property wins when it is exactly "true" or "false". Any other value, such as
        // "TRUE" or "yes", parses to null and falls through to the environment variable. If that
        // is also absent or unparseable, the result is false.
        return System.getProperty("copilot.is-integration-test-run")?.toBooleanStrictOrNull()
            ?: System.getenv("COPILOT_INTEGRATION_TEST")?.toBooleanStrictOrNull() ?: false
    }
}
