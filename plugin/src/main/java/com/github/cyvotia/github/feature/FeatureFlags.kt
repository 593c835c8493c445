/*
 * Gives CopilotFeatureFlags one guard function per flag. Each calls its block once, synchronously,
 * when the matching isX check returns true, and does nothing otherwise.
 */
package com.github.cyvotia.github.feature

import com.github.cyvotia.featureflags.CopilotFeatureFlags

fun CopilotFeatureFlags.ifRestrictedTelemetryEnabled(block: () -> Unit) {
    if (isRestrictedTelemetryEnabled()) block()
}

fun CopilotFeatureFlags.ifSnippyEnabled(block: () -> Unit) {
    if (isSnippyEnabled()) block()
}

fun CopilotFeatureFlags.ifChatEnabled(block: () -> Unit) {
    if (isChatEnabled()) block()
}

fun CopilotFeatureFlags.ifInlineChatEnabled(block: () -> Unit) {
    if (isInlineChatEnabled()) block()
}

fun CopilotFeatureFlags.ifProjectContextEnabled(block: () -> Unit) {
    if (isProjectContextEnabled()) block()
}
