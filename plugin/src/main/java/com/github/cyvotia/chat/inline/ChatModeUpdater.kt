/*
 * Runs a chat mode change on the IntelliJ EDT, where a new ChatModeUiUpdater refreshes the inline
 * chat panel for that mode.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.openapi.application.EDT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies chat mode updates on the EDT.
 */
class ChatModeUpdater(private val panel: InlineChatInputPanel) {
    suspend fun update(chatMode: ChatMode) {
        // withContext suspends the caller until the refresh has finished on the EDT.
        withContext(Dispatchers.EDT) {
            ChatModeUiUpdater(panel, chatMode).refresh()
        }
    }
}
