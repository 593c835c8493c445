package com.github.cyvotia.github.feature

/** A subscription to feature flag changes; [unsubscribe] ends it. */
fun interface FeatureFlagSubscription {
    fun unsubscribe()
}
