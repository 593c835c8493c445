package com.github.cyvotia

/**
 * The kind of chat UI a piece of input belongs to: the agent-mode panel or the classic chat.
 */
enum class UiKindType {
    AGENT,
    CHAT,
}
