/*
 * Contract for storing chat sessions and their turns, with per-session updates for input, name,
 * rating, soft deletion and timestamps. Every timestamp argument defaults to Instant.getNow() at
 * call time.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.utils.getNow

import kotlinx.datetime.Instant

interface ChatSessionPersistenceService {
    /**
     * Defaults to descending order, and a null limit applies no cap.
     */
    fun getSessions(sortOrder: SortOrder = SortOrder.DESCENDING, limit: Int? = null): List<PersistedChatSession>
    fun persistSession(session: PersistedChatSession)
    fun persistTurn(turn: PersistedTurn)
    fun updateRating(turnId: String, rating: Int)
    fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant = Instant.getNow())

    fun deleteSession(sessionId: String)

    fun deleteAllSessions()

    fun updateInput(sessionId: String, input: String?)
    fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource)
    fun updateModifiedAt(sessionId: String, modifiedAt: Instant = Instant.getNow())
    fun updateActiveAt(sessionId: String, activeAt: Instant = Instant.getNow())
    fun dispose()
}
