/*
 * Converts a conversation name to and from its stored form, where the source is kept as a string.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedChatSessionName
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource

/** A session's name and who gave it (the value of [PersistedChatSessionNameSource]). */
data class NtChatSessionName(
    var value: String = "",
    var source: String = PersistedChatSessionNameSource.COPILOT.value,
)

fun PersistedChatSessionName.toNtChatSessionName() = NtChatSessionName(value, source.value)

/**
 * A source string that fromString does not recognise yields COPILOT, the entity's default.
 */
fun NtChatSessionName.toPersistedChatSessionName() =
    PersistedChatSessionName(value, PersistedChatSessionNameSource.fromString(source) ?: PersistedChatSessionNameSource.COPILOT)
