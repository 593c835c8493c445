/*
 * Adds extension members to FeatureFlagService that read its current featureFlags value. Each isX
 * property reports false while no flags are present. Each ifX function runs its block only when
 * flags exist and the matching flag is on, delegating to the CopilotFeatureFlags guard helpers.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener

/**
 * Adapts a listener object to the function-based onFeatureFlags overload by passing its method
 * reference, and returns that overload's subscription.
 */
fun FeatureFlagService.onFeatureFlags(listener: CopilotFeatureFlagsListener): FeatureFlagSubscription =
    onFeatureFlags(listener::onFeatureFlags)

/**
 * The custom getter reads featureFlags on every access, so a later flag change is seen without
 * caching.
 */
val FeatureFlagService.isRestrictedTelemetryEnabled get() = featureFlags?.isRestrictedTelemetryEnabled() ?: false

fun FeatureFlagService.ifRestrictedTelemetryEnabled(block: () -> Unit) {
    featureFlags?.ifRestrictedTelemetryEnabled(block)
}

val FeatureFlagService.isSnippyEnabled get() = featureFlags?.isSnippyEnabled() ?: false

fun FeatureFlagService.ifSnippyEnabled(block: () -> Unit) {
    featureFlags?.ifSnippyEnabled(block)
}

val FeatureFlagService.isChatEnabled get() = featureFlags?.isChatEnabled() ?: false

fun FeatureFlagService.ifChatEnabled(block: () -> Unit) {
    featureFlags?.ifChatEnabled(block)
}

val FeatureFlagService.isInlineChatEnabled get() = featureFlags?.isInlineChatEnabled() ?: false

fun FeatureFlagService.ifInlineChatEnabled(block: () -> Unit) {
    featureFlags?.ifInlineChatEnabled(block)
}

val FeatureFlagService.isProjectContextEnabled get() = featureFlags?.isProjectContextEnabled() ?: false

fun FeatureFlagService.ifProjectContextEnabled(block: () -> Unit) {
    featureFlags?.ifProjectContextEnabled(block)
}
