/*
 * Model selection scopes whose toString gives the lowercase hyphenated key ModelPickPanel uses
 * when fetching models for a scope.
 */
package com.github.cyvotia.chat.input

enum class ModelScope {
    CHAT_PANEL, INLINE, COMPLETION, EDIT_PANEL, AGENT_PANEL;

    override fun toString(): String = when (this) {
        COMPLETION -> "completion"
        CHAT_PANEL -> "chat-panel"
        INLINE -> "inline"
        EDIT_PANEL -> "edit-panel"
        AGENT_PANEL -> "agent-panel"
    }
}
