package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

/**
 * Updates the inline chat input UI elements based on the selected chat mode.
 */
class ChatModeUiUpdater(
    private val panel: InlineChatInputPanel,
    private val chatMode: ChatMode,
) {
    /**
     * Touches Swing components directly, so it must run on the EDT, as ChatModeUpdater ensures.
     */
    fun refresh() {
        panel.updatePlaceholderForMode(chatMode)
        panel.updateModelPickerForMode(chatMode)
        panel.inlineChatComponent.updateActionButtonsVisibility()
    }
}
