/*
 * Records who named a persisted chat session, pairing each source with a lowercase string value.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedChatSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot");

    companion object {
        /**
         * Matching ignores case, so "Copilot" gives COPILOT. Any other string gives null.
         */
        fun fromString(str: String): PersistedChatSessionNameSource? {
            val lowercaseStr = str.lowercase()

            return when (lowercaseStr) {
                USER.value -> USER
                COPILOT.value -> COPILOT
                else -> null
            }
        }
    }
}
