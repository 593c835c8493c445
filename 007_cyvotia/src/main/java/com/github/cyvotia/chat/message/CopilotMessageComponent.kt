/*
 * A message view whose header also gets upvote and downvote icons. Their actions only print to
 * standard output.
 */
package com.github.cyvotia.chat.message

import com.intellij.icons.AllIcons

class CopilotMessageComponent(chatMessage: ChatMessage) : MessageComponent(chatMessage) {
    init { actionIcons = listOf(
        ClickableIcon(AllIcons.Chooser.Top, action = { println("upvote") }),
        ClickableIcon(AllIcons.Chooser.Bottom, action = { println("downvote") }),
        )
    }
}
