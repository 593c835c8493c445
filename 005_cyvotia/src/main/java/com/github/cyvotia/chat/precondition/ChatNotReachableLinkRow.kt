/*
 * Builds the row holding an HTML anchor to the firewall settings page, with the anchor text taken
 * from the link text constant and styled by ChatNotReachableLinkCell.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.Text
import com.github.cyvotia.ui.dsl.html
import com.intellij.ui.dsl.builder.Row

internal val ChatNotReachableLinkRow: Row.() -> Unit = {
    html(
        text = "<a href=\"https://gh.io/github-copilot-chat-firewall-settings\">${Text.CHAT_NOT_REACHABLE_LINK_TEXT}</a>",
        cell = ChatNotReachableLinkCell
    )
}
