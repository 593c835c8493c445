/*
 * Holds one finished chat message: sender, kind, outcome, text, and empty-by-default reference and
 * annotation sets.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessage(
    val user: String,
    val type: PersistedMessageType,
    val status: PersistedMessageStatus,
    val content: String,
    val references: Set<String> = setOf(),
    val annotations: Set<PersistedMessageAnnotation> = setOf()
)
