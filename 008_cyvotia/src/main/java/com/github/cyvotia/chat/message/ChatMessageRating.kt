/*
 * Rates a message, with each rating mapped to a signed integer value.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageRating(val value: Int) {
    UNRATED(0),
    HELPFUL(1),
    UNHELPFUL(-1);
}
