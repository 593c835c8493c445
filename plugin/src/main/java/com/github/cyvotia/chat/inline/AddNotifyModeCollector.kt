/*
 * Runs a chat mode change on the IntelliJ EDT, where a new AddNotifyModeUiUpdater refreshes the
 * inline chat panel for that mode.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.intellij.openapi.application.EDT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies chat mode updates on the EDT.
 */
class AddNotifyModeUpdater(private val panel: InlineChatInputPanel) {
    suspend fun update(chatMode: ChatMode) {
        // withContext suspends the caller until the refresh has finished on the EDT.
        withContext(Dispatchers.EDT) {
            AddNotifyModeUiUpdater(panel, chatMode).refresh()
        }
    }
}
