package com.github.cyvotia.chat.input

enum class ModelScope {
    CHAT_PANEL, INLINE, COMPLETION;

    /**
     * These strings are passed to getCopilotModelsByScope, so changing one changes the scope
     * requested.
     */
    override fun toString(): String = when (this) {
        COMPLETION -> "completion"
        CHAT_PANEL -> "chat-panel"
        INLINE -> "inline"
    }
}
