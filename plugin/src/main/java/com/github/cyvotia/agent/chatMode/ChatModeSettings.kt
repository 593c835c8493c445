/*
 * Turns server feature flags and the user's toggles into one enablement result each for Agent mode
 * and Custom Agent mode. The secondary constructor derives both fields through the companion
 * helpers, which reduce each side to a boolean and pass the pair to computeEnablement. The primary
 * constructor takes the results directly.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.featureflags.CopilotFeatureFlags

/**
 * Resolved state for Agent and Custom Agent mode enablement.
 */
data class ChatModeSettings(
    val agentModeEnablement: ChatModeEnablement,
    val customAgentEnablement: ChatModeEnablement,
) {
    constructor(featureFlags: CopilotFeatureFlags?, userPreferences: ChatModeUserPreferences) : this(
        agentModeEnablement = computeAgentModeEnablement(featureFlags, userPreferences),
        customAgentEnablement = computeCustomAgentEnablement(featureFlags, userPreferences),
    )

    companion object {
        private fun computeAgentModeEnablement(
            featureFlags: CopilotFeatureFlags?,
            userPreferences: ChatModeUserPreferences,
        ): ChatModeEnablement {
            // A null flags object counts as disabled by the server, because comparing null with
            // true gives false.
            val enabledByServer = featureFlags?.isAgentModeEnabled == true
            val enabledByUser = userPreferences.enableAgentMode
            return computeEnablement(enabledByServer, enabledByUser)
        }

        private fun computeCustomAgentEnablement(
            featureFlags: CopilotFeatureFlags?,
            userPreferences: ChatModeUserPreferences,
        ): ChatModeEnablement {
            val agentEnabledByServer = featureFlags?.isAgentModeEnabled == true
            val customAgentEnabledByServer = featureFlags?.isCustomAgentEnabled == true
            // Custom Agent mode also needs Agent mode, on the server side and on the user side
            // alike.
            val enabledByServer = agentEnabledByServer && customAgentEnabledByServer
            val enabledByUser = userPreferences.enableAgentMode && userPreferences.enableCustomAgent
            return computeEnablement(enabledByServer, enabledByUser)
        }

        // The server check comes first, so when both sides are off the reason is
        // DISABLED_BY_GITHUB. For example, server false with user false gives
        // Disabled(DISABLED_BY_GITHUB), while server true with user false gives
        // Disabled(DISABLED_BY_USER_SETTING). DISABLED_BY_POLICY is never produced here.
        private fun computeEnablement(enabledByServer: Boolean, enabledByUser: Boolean): ChatModeEnablement = when {
            !enabledByServer -> ChatModeEnablement.Disabled(ChatModeDisabledReason.DISABLED_BY_GITHUB)

            !enabledByUser -> ChatModeEnablement.Disabled(ChatModeDisabledReason.DISABLED_BY_USER_SETTING)

            else -> ChatModeEnablement.Enabled
        }
    }
}
