/*
 * Gathers the parts of one chat message, which can arrive piece by piece, and turns them into a
 * PersistedMessage. The caller creates it with author, type and agent, then feeds text through
 * appendContent or setContent and sets the other fields in any order. build can be called at any
 * time and reads whatever state has been gathered so far.
 */
package com.github.cyvotia.chat.session.persistence

/**
 * Because this is a data class, equality, hashCode and copy use only these three constructor
 * values, so two builders with different content or status still compare equal.
 */
data class PersistedMessageBuilder(
    private val user: String,
    private val type: PersistedMessageType,
    private val agent: PersistedAgent?,
) {
    private val contentBuilder: StringBuilder = StringBuilder()
    private var status: PersistedMessageStatus = PersistedMessageStatus.OK
    private var references: Set<PersistedReference> = emptySet()
    private val annotations: MutableSet<PersistedMessageAnnotation> = mutableSetOf()
    private var confirmationRequest: PersistedConfirmationRequest? = null
    private var confirmationResponse: PersistedConfirmationResponse? = null
    private var notifications: Set<PersistedNotification> = emptySet()

    fun hasBeenCancelled(): Boolean {
        return status == PersistedMessageStatus.CANCELLED
    }

    fun hasNotBeenCancelled(): Boolean {
        return !hasBeenCancelled()
    }

    fun appendContent(value: String) {
        contentBuilder.append(value)
    }

    fun setContent(value: String) {
        contentBuilder.clear()
        contentBuilder.append(value)
    }

    fun status(value: PersistedMessageStatus) {
        status = value
    }

    fun references(value: Set<PersistedReference>) {
        references = value
    }

    /**
     * Unlike references and notifications, which replace the stored set, annotations are merged:
     * calling this with {a} and then {b} leaves {a, b}.
     */
    fun annotations(value: Set<PersistedMessageAnnotation>) {
        annotations.addAll(value)
    }

    fun confirmationRequest(value: PersistedConfirmationRequest) {
        confirmationRequest = value
    }

    fun confirmationResponse(value: PersistedConfirmationResponse) {
        confirmationResponse = value
    }

    fun notifications(value: Set<PersistedNotification>) {
        notifications = value
    }

    fun build(): PersistedMessage {
        return PersistedMessage(
            user,
            type,
            status,
            contentBuilder.toString(),
            references,
            annotations.toSet(),
            agent,
            confirmationResponse,
            confirmationRequest,
            notifications,
        )
    }
}
