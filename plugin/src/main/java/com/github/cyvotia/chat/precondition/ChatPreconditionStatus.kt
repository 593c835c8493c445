/*
 * Maps chat precondition states to lowercase strings and back; parsing trims and lowercases its
 * input, and text matching no entry falls back to UNKNOWN instead of failing.
 */
package com.github.cyvotia.chat.precondition

enum class ChatPreconditionStatus(val string: String) {
    UNKNOWN("unknown"),
    OK("ok"),
    FAILED("failed"),
    ;

    fun isUnknown(): Boolean = this == UNKNOWN
    fun isOk(): Boolean = this == OK
    fun isFailed(): Boolean = this == FAILED
    val isNotOk: Boolean get() = this != OK

    companion object {
        fun fromStringOrNull(string: String): ChatPreconditionStatus? {
            // So " OK " parses to OK.
            val normalized = string.trim().lowercase()
            return entries.firstOrNull { it.string == normalized }
        }

        fun fromString(string: String): ChatPreconditionStatus {
            return fromStringOrNull(string) ?: UNKNOWN
        }
    }
}
