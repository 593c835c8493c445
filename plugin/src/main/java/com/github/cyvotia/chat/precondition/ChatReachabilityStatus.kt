/*
 * Lists reachability states with their lowercase wire strings and parses incoming strings into
 * them.
 */
package com.github.cyvotia.chat.precondition

enum class ChatReachabilityStatus(val string: String) {
    UNKNOWN("unknown"),
    REACHABLE("reachable"),
    UNREACHABLE("unreachable");

    fun isUnknown(): Boolean {
        return this == UNKNOWN
    }

    fun isReachable(): Boolean {
        return this == REACHABLE
    }

    fun isUnreachable(): Boolean {
        return this == UNREACHABLE
    }

    companion object {
        fun fromStringOrNull(string: String): ChatReachabilityStatus? {
            // Input is trimmed and lowercased before matching, so " Reachable " finds REACHABLE; a
            // string with no match gives null.
            val normalized = string.trim().lowercase()
            return entries.find {
                it.string == normalized
            }
        }

        /**
         * Never returns null: an unmatched or empty string falls back to UNKNOWN.
         */
        fun fromString(string: String): ChatReachabilityStatus {
            return fromStringOrNull(string) ?: UNKNOWN
        }
    }
}
