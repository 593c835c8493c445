/*
 * Converts chat sessions between the in-memory model and the persisted model, in both directions,
 * through small extension functions that each map one level: session, name, turns, messages,
 * annotations and details. Saving hands the message list to TurnsBuilder, which groups queries and
 * responses into turns. Loading turns each turn back into a request message and a response
 * message, and rebuilds the input history from the request texts. The enum mappings are exhaustive
 * `when` expressions, so a constant added on either side stops compilation until it is mapped.
 * References are stored as URI strings and resolved back to virtual files on load.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotationDetails
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.chat.message.ChatMessageStatus
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionName
import com.github.cyvotia.chat.session.ChatSessionNameSource
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.session.SessionController
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.platform.utils.toVirtualFile
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.datetime.Instant

internal fun SortOrder.isAscending(): Boolean = this == SortOrder.ASCENDING

/**
 * The session does not carry a project name or client, so the caller supplies both. Only the
 * user's name is stored, and every turn is tagged with the session id.
 */
internal fun ChatSession.toPersistedChatSession(projectName: String, client: Client): PersistedChatSession =
    PersistedChatSession(
        id = id,
        name = name.toPersistedChatSessionName(),
        projectName = projectName,
        user = user.name,
        createdAt = createdAt,
        activeAt = activeAt,
        modifiedAt = modifiedAt,
        client = client,
        input = input,
        turns = messages.toPersistedTurns(sessionId = id)
    )

internal fun ChatSessionName.toPersistedChatSessionName(): PersistedChatSessionName =
    PersistedChatSessionName(
        value = value,
        source = source.toPersistedChatSessionNameSource()
    )

internal fun ChatSessionNameSource.toPersistedChatSessionNameSource(): PersistedChatSessionNameSource =
    when (this) {
        ChatSessionNameSource.USER -> PersistedChatSessionNameSource.USER
        ChatSessionNameSource.COPILOT -> PersistedChatSessionNameSource.COPILOT
    }

// Only queries and responses become parts of turns; other messages are skipped.
internal fun List<ChatMessage>.toPersistedTurns(sessionId: String): List<PersistedTurn> =
    TurnsBuilder(sessionId).run {
        // `this@toPersistedTurns` is needed because inside `run` the plain `this` is the
        // TurnsBuilder. Messages are fed in list order, so the builder sees each query before the
        // response that follows it. Welcome messages are dropped here and therefore never come
        // back on load.
        this@toPersistedTurns.forEach { message ->
            when (message.type) {
                ChatMessageType.QUERY -> addRequest(message)
                ChatMessageType.RESPONSE -> addResponse(message)
                else -> {}
            }
        }
        build()
    }

/**
 * A null user is stored as an empty string. References become a set of URIs, so duplicates merge
 * and their order is not kept. No timestamp is stored per message; on load it comes from the turn.
 */
internal fun ChatMessage.toPersistedMessage(): PersistedMessage =
    PersistedMessage(
        user = user?.name.orEmpty(),
        type = type.toPersistedMessageType(),
        status = status.toPersistedMessageStatus(),
        content = content,
        references = references.map { it.uri }.toSet(),
        annotations = annotations.toPersistedMessageAnnotations()
    )

internal fun ChatMessageType.toPersistedMessageType(): PersistedMessageType =
    when (this) {
        ChatMessageType.QUERY -> PersistedMessageType.QUERY
        ChatMessageType.RESPONSE -> PersistedMessageType.RESPONSE
        ChatMessageType.WELCOME -> PersistedMessageType.WELCOME
    }

internal fun ChatMessageStatus.toPersistedMessageStatus(): PersistedMessageStatus =
    when (this) {
        ChatMessageStatus.OK -> PersistedMessageStatus.OK
        ChatMessageStatus.ERROR -> PersistedMessageStatus.ERROR
        ChatMessageStatus.FILTERED -> PersistedMessageStatus.FILTERED
        ChatMessageStatus.CANCELLED -> PersistedMessageStatus.CANCELLED
    }

/**
 * Same URI mapping as for message references, so two files with the same URI give one entry.
 */
internal fun List<VirtualFile>.toPersistedReferences(): Set<String> = map { it.uri }.toSet()

// Non-null offsets override the offsets of every annotation.
internal fun List<ChatAnnotation>.toPersistedMessageAnnotations(
    startOffset: Int? = null,
    stopOffset: Int? = null
): Set<PersistedMessageAnnotation> =
    map { it.toPersistedMessageAnnotation(startOffset = startOffset ?: it.startOffset, stopOffset = stopOffset ?: it.stopOffset) }.toSet()

/**
 * The defaults keep the annotation's own offsets. Called from the list function with startOffset
 * 5, an annotation spanning 10..20 is stored as 5..20. Because the result goes into a set,
 * annotations that become equal after the override collapse into one.
 */
internal fun ChatAnnotation.toPersistedMessageAnnotation(
    startOffset: Int = this.startOffset,
    stopOffset: Int = this.stopOffset
): PersistedMessageAnnotation =
    PersistedMessageAnnotation(
        type = type,
        id = id,
        startOffset = startOffset,
        stopOffset = stopOffset,
        details = details?.toPersistedMessageAnnotationDetails()
    )

internal fun ChatAnnotationDetails.toPersistedMessageAnnotationDetails(): PersistedMessageAnnotationDetails =
    PersistedMessageAnnotationDetails(
        type = type,
        description = description,
        uiType = uiType,
        uiDescription = uiDescription
    )

/**
 * The loaded user's name is wrapped in the message-package GitHubUser for the cached user. The
 * input and the messages are filled in after construction.
 */
internal fun PersistedChatSession.toChatSession(controller: SessionController, user: GitHubUser): ChatSession =
    ChatSession(
        id = id,
        cachedUser = com.github.cyvotia.chat.message.GitHubUser(user.name),
        controller = controller,
        createdAt = createdAt,
        activeAt = activeAt,
        modifiedAt = modifiedAt,
        name = name.toChatSessionName(),
        history = turns.toHistory(),
    ).apply {
        // `this@toChatSession` refers to the persisted session, because inside `apply` the plain
        // `this` is the new ChatSession.
        this.input = this@toChatSession.input
        // Messages are appended in turn order, two per turn.
        messages.addAll(turns.toChatMessages(user))
    }

internal fun PersistedChatSessionName.toChatSessionName(): ChatSessionName =
    ChatSessionName(value, source.toChatSessionNameSource())

internal fun PersistedChatSessionNameSource.toChatSessionNameSource(): ChatSessionNameSource =
    when (this) {
        PersistedChatSessionNameSource.USER -> ChatSessionNameSource.USER
        PersistedChatSessionNameSource.COPILOT -> ChatSessionNameSource.COPILOT
    }

/**
 * The history holds one entry per turn, the request text, in turn order.
 */
internal fun List<PersistedTurn>.toHistory(): InputHistory =
    InputHistory(map { it.request.content })

/**
 * Each turn yields exactly two messages, request then response, so 3 turns give 6 messages. Only
 * the response receives the turn's rating; the request keeps the default of 0.
 */
internal fun List<PersistedTurn>.toChatMessages(user: GitHubUser, copilotUser: GitHubUser = Users.copilotUser): List<ChatMessage> =
    buildList {
        this@toChatMessages.forEach { turn ->
            add(turn.request.toChatMessage(user, turn.id, turn.createdAt, turn.deletedAt))
            add(turn.response.toChatMessage(copilotUser, turn.id, turn.createdAt, turn.deletedAt, turn.rating))
        }
    }

/**
 * The stored user string is ignored in favour of the `user` argument. Both messages of a turn
 * share its createdAt and deletedAt. References that no longer resolve are dropped, and the rest
 * are rewrapped as FILE references.
 */
internal fun PersistedMessage.toChatMessage(
    user: GitHubUser,
    turnId: String?,
    createdAt: Instant,
    deletedAt: Instant?,
    rating: Int = 0
): ChatMessage =
    ChatMessage(
        user = user,
        type = type.toChatMessageType(),
        content = content,
        createdAt = createdAt,
        deletedAt = deletedAt,
        rating = ChatMessageRating.fromValue(rating),
        references = references.toVirtualFiles().map { ChatReference(ReferenceType.FILE, it.uri) },
        annotations = annotations.toChatAnnotations(),
        turnId = turnId,
        status = status.toChatMessageStatus()
    )

internal fun PersistedMessageType.toChatMessageType(): ChatMessageType =
    when (this) {
        PersistedMessageType.WELCOME -> ChatMessageType.WELCOME
        PersistedMessageType.QUERY -> ChatMessageType.QUERY
        PersistedMessageType.RESPONSE -> ChatMessageType.RESPONSE
    }

internal fun PersistedMessageStatus.toChatMessageStatus(): ChatMessageStatus =
    when (this) {
        PersistedMessageStatus.OK -> ChatMessageStatus.OK
        PersistedMessageStatus.ERROR -> ChatMessageStatus.ERROR
        PersistedMessageStatus.FILTERED -> ChatMessageStatus.FILTERED
        PersistedMessageStatus.CANCELLED -> ChatMessageStatus.CANCELLED
    }

/**
 * URIs whose toVirtualFile call returns null are left out, so the list can be shorter than the
 * set.
 */
internal fun Set<String>.toVirtualFiles(): List<VirtualFile> = this.mapNotNull { it.toVirtualFile() }

/**
 * A mutable list is returned, and its order follows the set's iteration order.
 */
internal fun Set<PersistedMessageAnnotation>.toChatAnnotations(): MutableList<ChatAnnotation> = this.map { it.toChatAnnotation() }.toMutableList()

internal fun PersistedMessageAnnotation.toChatAnnotation(): ChatAnnotation =
    ChatAnnotation(
        type = type,
        id = id,
        startOffset = startOffset,
        stopOffset = stopOffset,
        details = details?.toChatAnnotationDetails()
    )

internal fun PersistedMessageAnnotationDetails.toChatAnnotationDetails(): ChatAnnotationDetails =
    ChatAnnotationDetails(
        type = type,
        description = description,
        uiType = uiType,
        uiDescription = uiDescription
    )
