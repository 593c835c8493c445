/*
 * Lists the reactions a chat message can have, each paired with the string held in text.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageReaction(val text: String) {
    NONE("none"),
    THUMBS_UP("thumbsUp"),
    THUMBS_DOWN("thumbsDown"),
}
