/*
 * Kinds of message, each with a lowercase string form that fromString maps back.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedMessageType(val str: String) {
    WELCOME("welcome"),
    QUERY("query"),
    RESPONSE("response");

    companion object {
        /**
         * Case-insensitive: "Query" gives QUERY; unknown strings return null.
         */
        fun fromString(str: String): PersistedMessageType? {
            return when (str.lowercase()) {
                WELCOME.str -> WELCOME
                QUERY.str -> QUERY
                RESPONSE.str -> RESPONSE
                else -> null
            }
        }
    }
}
