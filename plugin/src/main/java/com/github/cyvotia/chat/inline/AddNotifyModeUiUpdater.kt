package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode

/**
 * Updates the inline chat input UI elements based on the selected chat mode.
 */
class AddNotifyModeUiUpdater(
    private val panel: InlineChatInputPanel,
    private val chatMode: ChatMode,
) {
    /**
     * Does the same three steps as ChatModeUiUpdater.refresh and must also run on the EDT.
     */
    fun refresh() {
        panel.updatePlaceholderForMode(chatMode)
        panel.updateModelPickerForMode(chatMode)
        panel.inlineChatComponent.updateActionButtonsVisibility()
    }
}
