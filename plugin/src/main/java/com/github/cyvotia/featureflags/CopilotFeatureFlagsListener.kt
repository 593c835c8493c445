/*
 * Application-wide topic for the feature flags the agent reports; every subscriber gets the new
 * flags each time they arrive.
 */
package com.github.cyvotia.featureflags

import com.intellij.util.messages.Topic

fun interface CopilotFeatureFlagsListener {
    fun onFeatureFlags(featureFlags: CopilotFeatureFlags)

    companion object {
        @JvmField
        val TOPIC: Topic<CopilotFeatureFlagsListener> =
            Topic.create("Copilot feature flags", CopilotFeatureFlagsListener::class.java)
    }
}
