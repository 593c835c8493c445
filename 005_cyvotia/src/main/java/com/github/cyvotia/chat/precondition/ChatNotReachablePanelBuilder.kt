/*
 * Assembles the chat-not-reachable panel from top to bottom: title, description, one bullet per
 * unreachable endpoint, then the firewall link. When no endpoint is unreachable, only the title,
 * description and link appear.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.Text
import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.preconditionTitle
import com.intellij.ui.dsl.builder.Panel

/**
 * preconditions is read when the returned lambda runs, not when this function is called, so the
 * bullets match the state at build time.
 */
internal fun ChatPreconditionsPanel.chatNotReachablePanelBuilder(): Panel.() -> Unit = {
    preconditionTitle(Text.CHAT_NOT_REACHABLE_TITLE, ChatNotReachableTitleCell)
    row(init = ChatNotReachableDescriptionRow)
    // One row per endpoint that could not be reached
    preconditions.reachability.details
        .filter { it.status.isUnreachable() }
        .forEach { detail ->
            row(init = reachabilityDetailRow(detail))
        }
    row(init = ChatNotReachableLinkRow)
}
