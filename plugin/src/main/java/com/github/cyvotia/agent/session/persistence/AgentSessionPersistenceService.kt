/*
 * Defines the records that store an agent session, its turns and working-set files, and the
 * interface that persists them per project. Implementations supply the primitive create, get,
 * update and delete calls, and the default methods build on them. The default methods that write
 * session fields, turns or working-set items first make sure the session exists. Session updates
 * happen in place inside a block, on a record the implementation hands over. The top-level
 * functions turn the name and the chat messages into these records.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.reveal
import com.github.cyvotia.agent.session.CopilotAgentSessionName
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A session's name as it is stored: its text and who gave it. */
data class PersistedAgentSessionName(val value: String, val source: String)

/** One stored turn of a session: the user's request and the answer's text. */
open class PersistedAgentTurn(
    val sessionId: String,
    val id: String,
    val request: String,
    open var response: String,
    val chatMode: String?,
    val createdAt: Instant,
    open var deletedAt: Instant? = null,
    open var rating: Int = 0,
)

/**
 * What is stored of a working-set file: the content the agent proposed and the file's content before it, null once
 * resolved or only attached.
 */
data class PersistedAgentWorkingSetItemState(val updatedContent: String? = null, val originalContent: String? = null)

/**
 * Gson leaves null fields out by default, so a state with both contents null is written as {} and
 * only the fields that are set appear.
 */
fun PersistedAgentWorkingSetItemState.serializeAgentWorkingSetItemState(): String = Gson().toJson(this)

/**
 * A null json, as for an item never given a state, reads back as a state with both contents null,
 * the same as a resolved item.
 */
fun deserializeAgentWorkingSetItemState(json: String?): PersistedAgentWorkingSetItemState =
    json?.let { Gson().fromJson(it, PersistedAgentWorkingSetItemState::class.java) } ?: PersistedAgentWorkingSetItemState()

/** One file of a session's working set. */
data class PersistedAgentWorkingSetItem(val fileUrl: String, val state: PersistedAgentWorkingSetItemState)

/** What is stored of one agent session. */
open class PersistedAgentSession(
    val id: String,
    val user: String,
    open var name: PersistedAgentSessionName? = null,
    open var input: String? = null,
    val createdAt: Instant = Clock.System.now(),
    open var modifiedAt: Instant = createdAt,
    open var activeAt: Instant = createdAt,
    val turns: List<PersistedAgentTurn> = emptyList(),
    val workingSet: List<PersistedAgentWorkingSetItem> = emptyList(),
)

/**
 * Stores the agent sessions of a project (name, input, turns, working set) so that they outlive the
 * IDE; the session controllers report their changes through the default methods.
 */
interface AgentSessionPersistenceService : Disposable {
    // The Unit? results of the create and delete calls are left to each implementation; the
    // default methods below ignore them.
    suspend fun createSession(session: PersistedAgentSession): Unit?
    suspend fun getSession(sessionId: String): PersistedAgentSession?
    suspend fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedAgentSession>
    suspend fun listAllSessions(): List<PersistedAgentSession>
    // The block returns nothing, so it has to change the record it is handed in place; every
    // default method below sets fields on that record.
    suspend fun updateSession(sessionId: String, block: (PersistedAgentSession) -> Unit)
    suspend fun deleteSession(sessionId: String): Unit?
    suspend fun deleteAllSessions(user: String): Unit?
    suspend fun getTurn(sessionId: String, turnId: String): PersistedAgentTurn?
    suspend fun createTurn(turn: PersistedAgentTurn): Unit?
    suspend fun updateTurn(sessionId: String, turnId: String, block: (PersistedAgentTurn) -> Unit)
    suspend fun deleteTurn(sessionId: String, turnId: String): Unit?
    suspend fun getWorkingSetItem(sessionId: String, fileUrl: String): PersistedAgentWorkingSetItem?
    suspend fun createWorkingSetItem(sessionId: String, item: PersistedAgentWorkingSetItem): Unit?
    suspend fun updateWorkingSetItem(sessionId: String, fileUrl: String, itemState: PersistedAgentWorkingSetItemState)
    suspend fun deleteWorkingSetItem(sessionId: String, fileUrl: String): Unit?

    suspend fun getLastActiveSession(user: String): PersistedAgentSession? =
        listSessions(user, SortOrder.DESCENDING, 1).firstOrNull()

    // Unlike updateInput and renameSession, this does not ensure that the session exists first.
    suspend fun updateActiveAt(sessionId: String, activeAt: Instant) = updateSession(sessionId) { it.activeAt = activeAt }

    suspend fun updateModifiedAt(sessionId: String, modifiedAt: Instant) = updateSession(sessionId) { it.modifiedAt = modifiedAt }

    suspend fun updateInput(sessionId: String, input: String?) {
        // The session is created when missing, so the update below has a record to change even for
        // a session never stored before.
        ensureSession(sessionId)
        // Both fields change in one block, so editing the input also counts as a modification of
        // the session.
        updateSession(sessionId) { it.input = input; it.modifiedAt = Clock.System.now() }
    }

    suspend fun renameSession(sessionId: String, name: PersistedAgentSessionName) {
        // Same order as updateInput: ensure the session, then change the name and modifiedAt
        // together.
        ensureSession(sessionId)
        updateSession(sessionId) { it.name = name; it.modifiedAt = Clock.System.now() }
    }

    // Rating is written only here; persistTurn never overwrites it.
    suspend fun updateRating(sessionId: String, turnId: String, rating: Int) = updateTurn(sessionId, turnId) { it.rating = rating }

    suspend fun persistTurn(turn: PersistedAgentTurn) {
        ensureSession(turn.sessionId)
        // An existing turn takes only the new response and deletedAt; its request, chat mode,
        // creation time and rating stay as stored, so persisting a turn again keeps its rating.
        if (getTurn(turn.sessionId, turn.id) == null) createTurn(turn)
        else updateTurn(turn.sessionId, turn.id) { it.response = turn.response; it.deletedAt = turn.deletedAt }
        // activeAt is read back from modifiedAt inside the same block, so both get the same
        // instant instead of two readings of the clock.
        updateSession(turn.sessionId) { it.modifiedAt = Clock.System.now(); it.activeAt = it.modifiedAt }
    }

    // The default is evaluated on each call, so each soft delete gets its own time; the turn stays
    // stored, and restoreTurn clears the mark.
    suspend fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant = Clock.System.now()) =
        updateTurn(sessionId, turnId) { it.deletedAt = deletedAt }

    suspend fun restoreTurn(sessionId: String, turnId: String) = updateTurn(sessionId, turnId) { it.deletedAt = null }

    suspend fun addToWorkingSet(sessionId: String, file: VirtualFile) {
        ensureSession(sessionId)
        // Items are keyed by the file's URL: a file already in the working set keeps its state, so
        // adding it twice changes nothing.
        if (getWorkingSetItem(sessionId, file.url) == null) {
            // A new item starts with both contents null, the same state as an attached or resolved
            // file.
            createWorkingSetItem(sessionId, PersistedAgentWorkingSetItem(file.url, PersistedAgentWorkingSetItemState()))
        }
    }

    suspend fun removeFromWorkingSet(sessionId: String, file: VirtualFile) = deleteWorkingSetItem(sessionId, file.url)

    suspend fun markItemUpdated(sessionId: String, file: VirtualFile, newContent: String, originalContent: String? = null) {
        // The item is made to exist first, so the update below has a record, and then its whole
        // state is replaced; originalContent defaults to null.
        addToWorkingSet(sessionId, file)
        updateWorkingSetItem(sessionId, file.url, PersistedAgentWorkingSetItemState(newContent, originalContent))
    }

    // The file stays in the working set; only its stored contents are cleared.
    suspend fun markItemResolved(sessionId: String, file: VirtualFile) =
        updateWorkingSetItem(sessionId, file.url, PersistedAgentWorkingSetItemState())

    // The check and the create run under one lock, so two calls for a new session cannot both see
    // it missing and create it twice.
    private suspend fun ensureSession(sessionId: String) = sessionCreation.withLock {
        if (getSession(sessionId) == null) {
            // A session made here takes the current user's name and the defaults of
            // PersistedAgentSession: no name or input, all three times set to now, no turns and no
            // working set.
            createSession(PersistedAgentSession(sessionId, CopilotPluginService.getInstance().currentUser?.name ?: ""))
        }
    }

    companion object {
        /**
         * The mutex lives in the companion, so one lock is shared by the services of every
         * project; it is not reentrant, so getSession and createSession must not call
         * ensureSession.
         */
        private val sessionCreation = Mutex()

        fun getInstance(project: Project): AgentSessionPersistenceService = project.service()
    }
}

/**
 * The source is kept as its name string, which the Nitrite entity stores as nameSource.
 */
fun CopilotAgentSessionName.toPersistedChatSessionName() = PersistedAgentSessionName(value, source.name)

/**
 * Pairs each request with the response that follows it into turns; messages without a turn id are
 * left out. A streamed answer has no string content: its text is that of its Markdown parts and coding agent messages.
 */
fun List<CopilotAgentMessage>.toPersistedAgentTurns(sessionId: String): List<PersistedAgentTurn> =
    zipWithNext().mapNotNull { (request, response) ->
        val turnId = request.turnId
        // zipWithNext pairs each message with the one after it: for Q1, R1, Q2, R2 it gives
        // (Q1,R1), (R1,Q2) and (Q2,R2), and this check drops the middle pair. A trailing query
        // with no answer yields no turn, and every turn built here starts with a rating of 0.
        if (request.type != CopilotAgentMessageType.QUERY || response.type != CopilotAgentMessageType.RESPONSE || turnId == null) null
        else PersistedAgentTurn(sessionId, turnId, request.stringContent, response.stringContent.ifEmpty { response.markdownText() }, request.chatMode, request.createdAt, request.deletedAt)
    }

/**
 * Blocks are joined with a blank line between them. For a Markdown part A followed by a coding
 * agent message titled T that has only a link L, the text is A, then **T**, then L.
 */
private fun CopilotAgentMessage.markdownText(): String = contents.reveal().mapNotNull {
    // Content of any other kind adds nothing.
    when (it) {
        is MessageContent.Markdown -> it.data.text
        is MessageContent.CodingAgentMessage -> listOfNotNull("**${it.request.title}**", it.request.description, it.request.prLink).joinToString("\n\n")
        else -> null
    }
}.joinToString("\n\n")
