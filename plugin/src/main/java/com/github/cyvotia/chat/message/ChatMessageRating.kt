/*
 * Maps chat message ratings to and from integer codes.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageRating(val value: Int) {
    UNRATED(0),
    HELPFUL(1),
    UNHELPFUL(-1);

    companion object {
        fun fromValue(value: Int): ChatMessageRating {
            // Any unmatched code, for example 2, throws.
            return values().find { it.value == value } ?: throw IllegalArgumentException("Invalid value: $value")
        }
    }
}
