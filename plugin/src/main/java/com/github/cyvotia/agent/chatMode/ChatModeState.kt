/*
 * Whether the user has picked a chat mode (SET) or the mode still follows the default (UNSET).
 */
package com.github.cyvotia.agent.chatMode

enum class ChatModeState {
    UNSET,
    SET,
}
