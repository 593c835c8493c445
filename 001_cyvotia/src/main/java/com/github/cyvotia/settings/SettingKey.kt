/*
 * Lists four setting identifiers as enum constants, one per feature toggle.
 */
package com.github.cyvotia.settings

enum class SettingKey {
    ENABLE_COMPLETIONS_TOOL_WINDOW,
    ENABLE_AGENT_MODE,
    ENABLE_CODING_AGENT,
    ENABLE_CUSTOM_AGENT
}
