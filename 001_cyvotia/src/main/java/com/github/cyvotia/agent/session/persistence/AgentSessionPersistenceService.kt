package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.session.CopilotAgentSessionName
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A session's name as it is stored: its text and who gave it. */
data class PersistedAgentSessionName(val value: String, val source: String)

/** One stored turn of a session: the user's request and the answer's text. */
data class PersistedAgentTurn(
    val sessionId: String,
    val id: String,
    val request: String,
    val response: String,
    val chatMode: String?,
    val createdAt: Instant,
    var deletedAt: Instant? = null,
)

/** What is stored of one agent session. */
class PersistedAgentSession(val id: String) {
    var name: PersistedAgentSessionName? = null
    var input: String? = null
    var modifiedAt: Instant = Clock.System.now()
    val turns = LinkedHashMap<String, PersistedAgentTurn>()

    /** The working set by file URL: null for an attached file, else the content the agent proposed. */
    val workingSet = LinkedHashMap<String, String?>()
}

/**
 * Keeps the agent sessions of a project (name, input, turns, working set) while the IDE runs, as
 * the session controllers report their changes.
 */
@Service(Service.Level.PROJECT)
class AgentSessionPersistenceService {
    private val sessions = HashMap<String, PersistedAgentSession>()

    fun getSession(sessionId: String): PersistedAgentSession? = synchronized(sessions) { sessions[sessionId] }

    private fun update(sessionId: String, block: PersistedAgentSession.() -> Unit) = synchronized(sessions) {
        sessions.getOrPut(sessionId) { PersistedAgentSession(sessionId) }.apply(block).modifiedAt = Clock.System.now()
    }

    suspend fun updateInput(sessionId: String, input: String?) = update(sessionId) { this.input = input }

    suspend fun renameSession(sessionId: String, name: PersistedAgentSessionName) = update(sessionId) { this.name = name }

    suspend fun persistTurn(turn: PersistedAgentTurn) = update(turn.sessionId) { turns[turn.id] = turn }

    suspend fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant = Clock.System.now()) =
        update(sessionId) { turns[turnId]?.deletedAt = deletedAt }

    suspend fun restoreTurn(sessionId: String, turnId: String) = update(sessionId) { turns[turnId]?.deletedAt = null }

    suspend fun deleteTurn(sessionId: String, turnId: String) = update(sessionId) { turns.remove(turnId) }

    suspend fun addToWorkingSet(sessionId: String, file: VirtualFile) = update(sessionId) { workingSet.putIfAbsent(file.url, null) }

    suspend fun removeFromWorkingSet(sessionId: String, file: VirtualFile) = update(sessionId) { workingSet.remove(file.url) }

    suspend fun markItemUpdated(sessionId: String, file: VirtualFile, newContent: String) =
        update(sessionId) { workingSet[file.url] = newContent }

    suspend fun markItemResolved(sessionId: String, file: VirtualFile) = update(sessionId) { workingSet[file.url] = null }

    companion object {
        fun getInstance(project: Project): AgentSessionPersistenceService = project.service()
    }
}

fun CopilotAgentSessionName.toPersistedChatSessionName() = PersistedAgentSessionName(value, source.name)

/**
 * Pairs each request with the response that follows it into turns; messages without a turn id are
 * left out.
 */
fun List<CopilotAgentMessage>.toPersistedAgentTurns(sessionId: String): List<PersistedAgentTurn> =
    zipWithNext().mapNotNull { (request, response) ->
        val turnId = request.turnId
        if (request.type != CopilotAgentMessageType.QUERY || response.type != CopilotAgentMessageType.RESPONSE || turnId == null) null
        else PersistedAgentTurn(sessionId, turnId, request.stringContent, response.stringContent, request.chatMode, request.createdAt, request.deletedAt)
    }
