/*
 * Extension functions on FeatureFlagService that read its nullable featureFlags snapshot, either
 * as a Boolean check or as a conditional run of a block. While featureFlags is null, every check
 * returns false and every block is skipped, so callers need no null handling of their own.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener

/**
 * Turns a listener object into the function-reference form that onFeatureFlags takes, and returns
 * the subscription that call produces.
 */
fun FeatureFlagService.onFeatureFlags(listener: CopilotFeatureFlagsListener): FeatureFlagSubscription =
    onFeatureFlags(listener::onFeatureFlags)

fun FeatureFlagService.isRestrictedTelemetryEnabled() =
    featureFlags?.isRestrictedTelemetryEnabled ?: false

fun FeatureFlagService.ifRestrictedTelemetryEnabled(block: () -> Unit) {
    featureFlags?.let { flags -> flags.ifRestrictedTelemetryEnabled(block) }
}

fun FeatureFlagService.isSnippyEnabled() = featureFlags?.isSnippyEnabled ?: false

fun FeatureFlagService.ifSnippyEnabled(block: () -> Unit) {
    featureFlags?.let { flags -> flags.ifSnippyEnabled(block) }
}

fun FeatureFlagService.isChatEnabled() = featureFlags?.isChatEnabled ?: false

fun FeatureFlagService.ifChatEnabled(block: () -> Unit) {
    featureFlags?.let { flags -> flags.ifChatEnabled(block) }
}

fun FeatureFlagService.isInlineChatEnabled() = featureFlags?.isInlineChatEnabled ?: false

fun FeatureFlagService.ifInlineChatEnabled(block: () -> Unit) {
    featureFlags?.let { flags -> flags.ifInlineChatEnabled(block) }
}

fun FeatureFlagService.isProjectContextEnabled() =
    featureFlags?.isProjectContextEnabled ?: false

fun FeatureFlagService.ifProjectContextEnabled(block: () -> Unit) {
    featureFlags?.let { flags -> flags.ifProjectContextEnabled(block) }
}
