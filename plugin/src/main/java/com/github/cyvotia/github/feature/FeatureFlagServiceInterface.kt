package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.intellij.openapi.application.ApplicationManager

/** The agent's feature flags: the last ones received, and a subscription to later ones. */
interface FeatureFlagService {
    val featureFlags: CopilotFeatureFlags?

    /** Calls [subscriber] with the current flags, if any, and with each later set. */
    fun onFeatureFlags(subscriber: (CopilotFeatureFlags) -> Unit): FeatureFlagSubscription

    /** The shared instance, over [FeatureFlagManager] and [CopilotFeatureFlagsListener.TOPIC]. */
    companion object : FeatureFlagService {
        override val featureFlags: CopilotFeatureFlags?
            get() = FeatureFlagManager.getFeatureFlags()

        override fun onFeatureFlags(subscriber: (CopilotFeatureFlags) -> Unit): FeatureFlagSubscription {
            val connection = ApplicationManager.getApplication().messageBus.connect()
            connection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { subscriber(it) })
            featureFlags?.let(subscriber)
            return FeatureFlagSubscription { connection.disconnect() }
        }
    }
}
