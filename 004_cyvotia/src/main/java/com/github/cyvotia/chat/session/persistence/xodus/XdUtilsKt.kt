/*
 * Converts chat sessions between the persistence model and Xodus DNQ entities, and wraps the
 * store's transaction call. On write, toXdChatSession creates a new session entity and, through
 * the nested converters, new client, turn, message, annotation and details entities under it. On
 * read, the reverse converters rebuild the model, order turns by creation time and replace unknown
 * enum strings with defaults. Instants are stored as epoch milliseconds and restored with
 * Long.toInstant. The entity creation calls expect an open store session, such as one started
 * through tx.
 */
package com.github.cyvotia.chat.session.persistence.xodus

import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionName
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedMessage
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotation
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotationDetails
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotation
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdAnnotationDetails
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdChatSession
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdTurn

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.QueryCancellingPolicy

import kotlinx.datetime.Instant
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toSet
import kotlinx.dnq.store.container.ThreadLocalStoreContainer

// Stored in place of blank content; read back as an empty string.
private const val EMPTY_STRING = "<empty>"

/**
 * Runs block in a transaction bound to the current thread through ThreadLocalStoreContainer and
 * returns whatever block returns. By default the transaction is writable, not forced new and has
 * no query cancelling policy.
 */
fun <T> TransientEntityStore.tx(
    readonly: Boolean = false,
    queryCancellingPolicy: QueryCancellingPolicy? = null,
    isNew: Boolean = false,
    block: (TransientStoreSession) -> T
): T {
    return ThreadLocalStoreContainer.transactional(
        this,
        readonly,
        queryCancellingPolicy,
        isNew,
        block
    )
}

/**
 * Every call creates fresh entities, so converting the same session twice stores two copies rather
 * than updating one. The name is split into its value and its source string, which the read side
 * joins again.
 */
fun PersistedChatSession.toXdChatSession(): XdChatSession {
    return XdChatSession.new {
        this.id = this@toXdChatSession.id
        this.name = this@toXdChatSession.name.value
        this.nameSource = this@toXdChatSession.name.source.value
        this.projectName = this@toXdChatSession.projectName
        this.user = this@toXdChatSession.user
        this.createdAt = this@toXdChatSession.createdAt.toEpochMilliseconds()
        this.activeAt = this@toXdChatSession.activeAt.toEpochMilliseconds()
        this.modifiedAt = this@toXdChatSession.modifiedAt.toEpochMilliseconds()
        this.client = this@toXdChatSession.client.toXdClient()
        this.input = this@toXdChatSession.input

        // Turns are added in list order, but that order is not relied on: toPersistedChatSession
        // sorts them by createdAt.
        this@toXdChatSession.turns.forEach { this.turns.add(it.toXdTurn()) }
    }
}

fun Client.toXdClient(): XdClient {
    return XdClient.new {
        this.editorName = this@toXdClient.editorName
        this.editorVersion = this@toXdClient.editorVersion
        this.editorPluginVersion = this@toXdClient.editorPluginVersion
    }
}

fun PersistedTurn.toXdTurn(): XdTurn {
    return XdTurn.new {
        this.id = this@toXdTurn.id
        this.sessionId = this@toXdTurn.sessionId
        this.createdAt = this@toXdTurn.createdAt.toEpochMilliseconds()
        this.deletedAt = this@toXdTurn.deletedAt?.toEpochMilliseconds()
        this.request = this@toXdTurn.request.toXdMessage()
        // Only the response gets the blank marker; a blank request is stored unchanged. A response
        // of "  " is stored as EMPTY_STRING and read back as "", so its whitespace is not kept.
        this.response = this@toXdTurn.response.toXdMessage(setContentToEmptyStringIfBlank = true)
        // The Int rating is widened to Long here and narrowed back with toInt on read.
        this.rating = this@toXdTurn.rating.toLong()
    }
}

fun PersistedMessage.toXdMessage(setContentToEmptyStringIfBlank: Boolean = false): XdMessage {
    return XdMessage.new {
        this.user = this@toXdMessage.user
        this.type = this@toXdMessage.type.str
        this.content = if (setContentToEmptyStringIfBlank && this@toXdMessage.content.isBlank()) EMPTY_STRING else this@toXdMessage.content
        this.status = this@toXdMessage.status.str
        this.references = this@toXdMessage.references

        this@toXdMessage.annotations.forEach { this.annotations.add(it.toXdAnnotation()) }
    }
}

fun PersistedMessageAnnotation.toXdAnnotation(): XdAnnotation {
    return XdAnnotation.new {
        this.type = this@toXdAnnotation.type
        this.id = this@toXdAnnotation.id
        this.startOffset = this@toXdAnnotation.startOffset
        this.stopOffset = this@toXdAnnotation.stopOffset
        // Details are linked only when present, so a null stays unset and reads back as null.
        this@toXdAnnotation.details?.let { this.details = it.toXdAnnotationDetails() }
    }
}

fun PersistedMessageAnnotationDetails.toXdAnnotationDetails(): XdAnnotationDetails {
    return XdAnnotationDetails.new {
        this.type = this@toXdAnnotationDetails.type
        this.description = this@toXdAnnotationDetails.description
        this.uiType = this@toXdAnnotationDetails.uiType
        this.uiDescription = this@toXdAnnotationDetails.uiDescription
    }
}

/**
 * A nameSource that fromString cannot match, or a null one, falls back to COPILOT.
 */
fun XdChatSession.toPersistedChatSession(): PersistedChatSession {
    val name = PersistedChatSessionName(
        this.name,
        PersistedChatSessionNameSource.fromString(this.nameSource)
            ?: PersistedChatSessionNameSource.COPILOT
    )

    // The true argument sorts turns by createdAt ascending, so the oldest turn comes first
    // whatever order they were stored in.
    return PersistedChatSession(
        id = this.id,
        name = name,
        projectName = this.projectName,
        user = this.user,
        createdAt = this.createdAt.toInstant(),
        activeAt = this.activeAt.toInstant(),
        modifiedAt = this.modifiedAt.toInstant(),
        client = this.client.toClient(),
        input = this.input,
        turns = this.turns
            .sortedBy(XdTurn::createdAt, true)
            .toList().map { it.toPersistedTurn() }
    )
}

fun XdClient.toClient(): Client {
    // Each editor field is wrapped in a lambda that captures this entity and reads the property
    // when it is invoked, not during this call.
    return Client(
        { this.editorName },
        { this.editorVersion },
        { this.editorPluginVersion }
    )
}

fun XdTurn.toPersistedTurn(): PersistedTurn {
    // The request and response each get their own fallback message type, used when the stored type
    // string is not recognised.
    return PersistedTurn(
        id = this.id,
        sessionId = this.sessionId,
        createdAt = this.createdAt.toInstant(),
        deletedAt = this.deletedAt?.toInstant(),
        request = this.request.toPersistedTurnMessage(defaultType = PersistedMessageType.QUERY),
        response = this.response.toPersistedTurnMessage(defaultType = PersistedMessageType.RESPONSE),
        rating = this.rating.toInt()
    )
}

/**
 * An unrecognised status becomes OK. The EMPTY_STRING marker is turned back into "". The
 * annotations are collected into a set, converted, then collected again, so annotations that
 * convert to equal values appear only once.
 */
fun XdMessage.toPersistedTurnMessage(defaultType: PersistedMessageType): PersistedMessage {
    return PersistedMessage(
        user = this.user,
        type = PersistedMessageType.fromString(this.type) ?: defaultType,
        status = PersistedMessageStatus.fromString(this.status) ?: PersistedMessageStatus.OK,
        content = if (this.content == EMPTY_STRING) "" else this.content,
        references = this.references,
        annotations = this.annotations
            .toSet().map { annotation -> annotation.toPersistedMessageAnnotation() }
            .toSet()
    )
}

fun XdAnnotation.toPersistedMessageAnnotation(): PersistedMessageAnnotation {
    return PersistedMessageAnnotation(
        type = this.type,
        id = this.id,
        startOffset = this.startOffset,
        stopOffset = this.stopOffset,
        details = this.details?.toPersistedMessageAnnotationDetails()
    )
}

fun XdAnnotationDetails.toPersistedMessageAnnotationDetails(): PersistedMessageAnnotationDetails {
    return PersistedMessageAnnotationDetails(
        type = this.type,
        description = this.description,
        uiType = this.uiType,
        uiDescription = this.uiDescription
    )
}

/**
 * Reverses the toEpochMilliseconds calls used on write. Anything finer than a millisecond was
 * already dropped when the value was stored, so 1500 becomes an Instant 1.5 seconds after the
 * epoch.
 */
fun Long.toInstant(): Instant {
    return Instant.fromEpochMilliseconds(this)
}
