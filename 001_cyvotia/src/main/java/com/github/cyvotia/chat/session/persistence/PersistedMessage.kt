/*
 * Holds one chat message in persisted form: author, type, status and text, plus optional
 * references, annotations, notifications, agent, and confirmation request and response.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessage(
    val user: String,
    val type: PersistedMessageType,
    val status: PersistedMessageStatus,
    val content: String,
    val references: Set<PersistedReference> = emptySet(),
    val annotations: Set<PersistedMessageAnnotation> = emptySet(),
    val agent: PersistedAgent? = null,
    val confirmationResponse: PersistedConfirmationResponse? = null,
    val confirmationRequest: PersistedConfirmationRequest? = null,
    val notifications: Set<PersistedNotification> = emptySet(),
)
