package com.github.cyvotia.agent.chatMode

/**
 * Resolved enablement state for Agent or Custom Agent mode.
 */
sealed class ChatModeEnablement {
    /** Mode is enabled */
    data object Enabled : ChatModeEnablement()

    /** Mode is disabled with a given reason */
    data class Disabled(val reason: ChatModeDisabledReason) : ChatModeEnablement()

    /** Whether this enablement is active. */
    val isEnabled: Boolean
        get() = this is Enabled
}
