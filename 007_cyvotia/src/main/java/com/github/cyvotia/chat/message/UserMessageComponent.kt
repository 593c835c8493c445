/*
 * Builds the chat view for user messages, with a single delete icon whose click hands this
 * component to the enclosing panel's removeComponentAndNext.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.panels.VerticalStackWrappingPanel

import icons.CollaborationToolsIcons

class UserMessageComponent(chatMessage: ChatMessage) : MessageComponent(chatMessage) {
    init {
        actionIcons =
            listOf(
                ClickableIcon(
                    CollaborationToolsIcons.Delete, CollaborationToolsIcons.DeleteHovered
                ) {
                    // A component with no parent ignores the click; otherwise its parent must be a
                    // VerticalStackWrappingPanel for the cast to succeed.
                    parent ?: return@ClickableIcon
                    (this.parent as VerticalStackWrappingPanel).removeComponentAndNext(this)
                },
            )
    }
}
