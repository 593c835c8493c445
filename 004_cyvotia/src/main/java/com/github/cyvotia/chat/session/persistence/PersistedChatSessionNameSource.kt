/*
 * Records who named a chat session, the user or copilot, and gives each a stored string.
 */
package com.github.cyvotia.chat.session.persistence

enum class PersistedChatSessionNameSource(val value: String) {
    USER("user"),
    COPILOT("copilot");

    companion object {
        fun fromString(str: String): PersistedChatSessionNameSource? {
            // Matching ignores case: "User" maps to USER, and unknown strings give null.
            return when (str.lowercase()) {
                USER.value -> USER
                COPILOT.value -> COPILOT
                else -> null
            }
        }
    }
}
