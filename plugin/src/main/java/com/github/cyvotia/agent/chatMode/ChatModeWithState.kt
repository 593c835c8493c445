/*
 * Pairs a chat mode with its visibility and an optional disabled reason. Each of the three flags
 * compares visibility to one enum value, so exactly one of them is true.
 */
package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

/**
 * Represents a chat mode with its visibility state
 */
data class ChatModeWithState(val mode: ChatMode, val visibility: ChatModeVisibility,
    val disabledReason: ChatModeDisabledReason? = null) {
    val isEnabled: Boolean
        get() = visibility == ChatModeVisibility.ENABLED

    val isDisabled: Boolean
        get() = visibility == ChatModeVisibility.DISABLED

    val isHidden: Boolean
        get() = visibility == ChatModeVisibility.HIDDEN
}
