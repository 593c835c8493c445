/*
 * Declares the storage operations for chat sessions, their turns, the selected model per scope and
 * the pending input text per session. Timestamp parameters default to the current instant, read on
 * each call through Instant.getNow().
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.utils.getNow

import kotlinx.datetime.Instant

interface ChatSessionPersistenceService {
    fun persistSession(session: PersistedChatSession)

    /**
     * Defaults to newest-first order, with no limit passed.
     */
    fun getSessions(sortOrder: SortOrder = SortOrder.DESCENDING, limit: Int? = null): List<PersistedChatSession>

    fun updateActiveAt(sessionId: String, activeAt: Instant = Instant.getNow())

    fun updateModifiedAt(sessionId: String, modifiedAt: Instant = Instant.getNow())

    fun persistTurn(turn: PersistedTurn)

    fun getSelectedModel(scope: ModelScope): String?

    fun getAllSelectedModels(): Map<ModelScope, String>

    fun getSession(sessionId: String): PersistedChatSession?

    fun getTurn(turnId: String): PersistedTurn?

    fun deleteTurn(turnId: String)

    fun updateSelectedModel(scope: ModelScope, model: String)

    /**
     * The extension renameSession that takes a PersistedChatSession calls this method, then
     * updates the object as well.
     */
    fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource)

    fun deleteSession(sessionId: String)

    fun deleteAllSessions()

    fun updateInput(sessionId: String, input: String?)

    /**
     * Unlike deleteTurn, this takes the owning session id and a deletion time, which defaults to
     * now.
     */
    fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant = Instant.getNow())

    fun updateRating(turnId: String, rating: Int)

    fun dispose()
}
