/*
 * Defines the row that shows the chat-not-reachable description text, styled by
 * ChatNotReachableDescriptionCell.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.Text
import com.github.cyvotia.ui.dsl.label
import com.intellij.ui.dsl.builder.Row

internal val ChatNotReachableDescriptionRow: Row.() -> Unit =
    { label(Text.CHAT_NOT_REACHABLE_DESCRIPTION, ChatNotReachableDescriptionCell) }
