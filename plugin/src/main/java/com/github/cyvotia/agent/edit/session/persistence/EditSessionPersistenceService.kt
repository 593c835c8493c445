/*
 * Declares the store for edit sessions as a project service. A session is addressed by its id, a
 * turn by session id plus turn id, and a working-set item by session id plus file URL. Each piece
 * has its own calls, so a change touches that piece without rewriting a whole
 * PersistedEditSession.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.SortOrder
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.datetime.Instant

/**
 * Stores the edit sessions of a project (name, input, turns with the files they changed, working set) so that they
 * outlive the IDE. The calls block on the store: callers make them off the EDT.
 */
interface EditSessionPersistenceService : Disposable {
    fun createSession(session: PersistedEditSession)
    fun getSession(sessionId: String): PersistedEditSession?
    fun listSessions(user: String, sortOrder: SortOrder, limit: Int?): List<PersistedEditSession>
    fun listAllSessions(): List<PersistedEditSession>
    fun updateActiveAt(sessionId: String, activeAt: Instant)
    fun updateModifiedAt(sessionId: String, modifiedAt: Instant)
    fun updateInput(sessionId: String, input: String?)
    fun renameSession(sessionId: String, newName: String, source: PersistedChatSessionNameSource)
    fun deleteSession(sessionId: String)
    fun deleteAllSessions()
    fun createTurn(turn: PersistedEditTurn)
    fun getTurn(sessionId: String, turnId: String): PersistedEditTurn?
    fun updateRating(sessionId: String, turnId: String, rating: Int)
    /**
     * The deletedAt given here is what marks a PersistedEditTurn as restored-away, and restoreTurn
     * is its counterpart. deleteTurn is a separate call.
     */
    fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant)
    fun restoreTurn(sessionId: String, turnId: String)
    fun deleteTurn(sessionId: String, turnId: String)
    fun createWorkingSetItem(sessionId: String, item: PersistedWorkingSetItem)
    /**
     * The file key is the URL string held in PersistedWorkingSetItem.file.
     */
    fun getWorkingSetItem(sessionId: String, file: String): PersistedWorkingSetItem?
    fun updateWorkingSetItem(sessionId: String, file: String, itemState: PersistedWorkingSetItemState)
    fun deleteWorkingSetItem(sessionId: String, file: String)

    companion object {
        // This is resolved as a project service, so each project gets its own instance.
        fun getInstance(project: Project): EditSessionPersistenceService = project.service()
    }
}
