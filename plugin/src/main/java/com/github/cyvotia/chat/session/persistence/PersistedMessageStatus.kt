/*
 * Possible outcomes of a message, each with a lowercase string form that fromString maps back.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedMessageStatus(val str: String) {
    OK("ok"),
    ERROR("error"),
    FILTERED("filtered"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Lowercases first, so "OK" also gives OK; unknown strings return null.
         */
        fun fromString(str: String): PersistedMessageStatus? {
            return when (str.lowercase()) {
                OK.str -> OK
                ERROR.str -> ERROR
                FILTERED.str -> FILTERED
                CANCELLED.str -> CANCELLED
                else -> null
            }
        }
    }
}
