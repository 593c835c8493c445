package com.github.cyvotia.chat.inline

import kotlinx.coroutines.flow.collectLatest

/**
 * Collects chat mode changes from the picker and updates UI accordingly.
 */
class ChatModeCollector(private val panel: InlineChatInputPanel) {
    suspend fun collect() {
        // collectLatest cancels an unfinished update when a newer mode arrives, so the latest mode
        // wins.
        panel.inlineChatModePicker.currentChatMode.collectLatest { chatMode ->
            ChatModeUpdater(panel).update(chatMode)
        }
    }
}
