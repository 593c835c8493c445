package com.github.cyvotia.chat.precondition

enum class ChatPreconditionStatus(val string: String) {
    UNKNOWN("unknown"),
    OK("ok"),
    FAILED("failed"),
    ;

    val isUnknown: Boolean get() = this == UNKNOWN
    val isOk: Boolean get() = this == OK
    val isFailed: Boolean get() = this == FAILED

    companion object {
        /**
         * Matching trims whitespace and ignores case, so " OK " gives OK. Any other string gives
         * null.
         */
        fun fromStringOrNull(string: String): ChatPreconditionStatus? {
            val normalized = string.trim().lowercase()
            return entries.firstOrNull { it.string == normalized }
        }

        fun fromString(string: String): ChatPreconditionStatus {
            // Unrecognised strings fall back to UNKNOWN instead of failing.
            return fromStringOrNull(string) ?: UNKNOWN
        }
    }
}
