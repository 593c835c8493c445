package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.ui.components.ActionLink
import kotlinx.coroutines.flow.StateFlow

/**
 * What a chat mode picker shows and does: the current mode, the modes with their state, an
 * optional configure link, and the selection.
 */
interface ChatModeViewModel {
    val currentChatMode: StateFlow<ChatMode>
    val chatModesWithState: StateFlow<List<ChatModeWithState>>
    val actionLink: StateFlow<ActionLink?>
    val actionLinkVisibility: StateFlow<ChatModeVisibility>

    /** Returns false when the change was discarded. */
    fun selectChatMode(chatMode: ChatMode): Boolean
    fun refreshChatModes()
    fun stopAutoSwitch()
}
