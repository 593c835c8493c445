/*
 * Reactions a message can carry, each paired with a text identifier.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageReaction(val text: String) {
    NONE("none"),
    THUMBS_UP("thumbsUp"),
    THUMBS_DOWN("thumbsDown")
}
