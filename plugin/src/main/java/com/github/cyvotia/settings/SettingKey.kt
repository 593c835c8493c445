package com.github.cyvotia.settings

/**
 * Typed keys for the settings passed to [CopilotSettingsListener.onSettingsChanged].
 */
enum class SettingKey {
    /** Whether the Completions tool window is enabled. */
    ENABLE_COMPLETIONS_TOOL_WINDOW,

    /** Whether the agent mode is enabled. */
    ENABLE_AGENT_MODE,

    /** Whether the coding agent is enabled. */
    ENABLE_CODING_AGENT,

    /** Whether auto model selection is enabled. */
    ENABLE_AUTO_MODEL,

    /** Whether custom agents are enabled. */
    ENABLE_CUSTOM_AGENT,

    /** Whether code review is enabled. */
    ENABLE_CODE_REVIEW,

    /** Whether subagents are enabled. */
    ENABLE_SUBAGENT,
}
