/*
 * Outcome statuses, each with a text identifier. ChatMessage defaults to SUCCESS.
 */
package com.github.cyvotia.chat.message

enum class ChatResultType(val text: String) {
    SUCCESS("success"),
    OFF_TOPIC("offTopic"),
    CANCELED("canceled"),
    FILTERED("filtered"),
    LENGTH("length"),
    FAILED("failed"),
    UNKNOWN("unknown")
}
