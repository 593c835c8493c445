package com.github.cyvotia.agent.chatMode

/**
 * Defines the visibility state for chat modes in the UI
 */
enum class ChatModeVisibility {
    /** Chat mode is enabled and selectable by users */
    ENABLED,

    /** Chat mode is disabled but visible in UI */
    DISABLED,

    /** Chat mode should be hidden from the UI */
    HIDDEN,
}
