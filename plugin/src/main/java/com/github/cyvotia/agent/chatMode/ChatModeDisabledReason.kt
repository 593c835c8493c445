package com.github.cyvotia.agent.chatMode

/**
 * Reasons why Agent or Custom Agent mode can be disabled.
 */
enum class ChatModeDisabledReason {
    /** Disabled due to organization/enterprise policy*/
    DISABLED_BY_POLICY,

    /** Disabled by GitHub feature flags */
    DISABLED_BY_GITHUB,

    /** Disabled by user settings */
    DISABLED_BY_USER_SETTING,
}
