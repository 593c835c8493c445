/*
 * Collects a message piece by piece and turns it into a PersistedMessage. Status starts as OK, and
 * content, references and annotations start empty. build can be called any number of times, and
 * each call snapshots the current state. Equality and hashing, generated from the constructor,
 * compare only user and type.
 */
package com.github.cyvotia.chat.session.persistence

@Suppress("UnusedPrivateProperty")
data class PersistedMessageBuilder(
    private val user: String,
    private val type: PersistedMessageType
) {
    private val contentBuilder = StringBuilder()
    private var status: PersistedMessageStatus = PersistedMessageStatus.OK
    private var references: Set<String> = setOf()
    /**
     * Insertion-ordered, so built messages keep annotations in the order they were added.
     */
    private val annotations: LinkedHashSet<PersistedMessageAnnotation> = linkedSetOf()

    fun hasBeenCancelled(): Boolean = status == PersistedMessageStatus.CANCELLED

    fun hasNotBeenCancelled(): Boolean = !hasBeenCancelled()

    fun appendContent(value: String) {
        contentBuilder.append(value)
    }

    fun setContent(value: String) {
        // Cleared first so the value replaces, rather than extends, any previously appended text.
        contentBuilder.clear()
        contentBuilder.append(value)
    }

    fun status(value: PersistedMessageStatus) {
        status = value
    }

    fun references(value: Set<String>) {
        // Replaces the whole set, unlike annotations, which add to what is held.
        references = value
    }

    fun annotations(value: Set<PersistedMessageAnnotation>) {
        // Accumulates across calls; an annotation equal to one already held is kept once.
        annotations.addAll(value)
    }

    fun build(): PersistedMessage {
        // The annotation set is copied, so later annotations calls do not change messages
        // built before.
        return PersistedMessage(
            user = user,
            type = type,
            status = status,
            content = contentBuilder.toString(),
            references = references,
            annotations = LinkedHashSet(annotations)
        )
    }
}
