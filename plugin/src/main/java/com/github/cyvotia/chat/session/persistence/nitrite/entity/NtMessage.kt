/*
 * Converts a turn's request or response to and from the stored message, keeping type and status as
 * strings and references as NtReference wrappers around URIs.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedMessage
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotation
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType

/** A request or response of a turn; type and status are the values of their persisted enums. */
data class NtMessage(
    var user: String = "",
    var type: String = PersistedMessageType.QUERY.str,
    var status: String = PersistedMessageStatus.OK.str,
    var content: String = "",
    var references: List<NtReference> = emptyList(),
    var annotations: List<PersistedMessageAnnotation> = emptyList(),
)

/**
 * The sets become lists here.
 */
fun PersistedMessage.toNtMessage() =
    NtMessage(user, type.str, status.str, content, references.map { NtReference(it) }, annotations.toList())

/**
 * Unknown type or status strings fall back to QUERY and OK; references and annotations become
 * sets, so duplicates collapse on read.
 */
fun NtMessage.toPersistedMessage() = PersistedMessage(
    user,
    PersistedMessageType.fromString(type) ?: PersistedMessageType.QUERY,
    PersistedMessageStatus.fromString(status) ?: PersistedMessageStatus.OK,
    content,
    references.map { it.uri }.toSet(),
    annotations.toSet(),
)
