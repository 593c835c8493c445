/*
 * Provides a shared base for agent session persistence: it resolves the project's storage path for
 * agent sessions and re-declares the interface's update, rename, rating and turn-deletion methods,
 * each forwarding unchanged to the interface's own implementation.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.persistence.PersistencePathService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlinx.datetime.Instant

internal abstract class AbstractAgentSessionPersistenceService : AgentSessionPersistenceService {
    /**
     * Looks up the project-level PersistencePathService and asks it for the path under the
     * "chat-agent-sessions" key; since it is suspend, callers must be in a coroutine.
     */
    protected suspend fun Project.persistencePath(): Path {
        return service<PersistencePathService>().persistencePath(this, "chat-agent-sessions")
    }

    /**
     * Every override below only passes its arguments to the interface's default body, so
     * subclasses get that behaviour unless they override these methods again.
     */
    override suspend fun getLastActiveSession(user: String): PersistedAgentSession? {
        return super.getLastActiveSession(user)
    }

    override suspend fun updateActiveAt(sessionId: String, activeAt: Instant) {
        super.updateActiveAt(sessionId, activeAt)
    }

    override suspend fun updateModifiedAt(sessionId: String, modifiedAt: Instant) {
        super.updateModifiedAt(sessionId, modifiedAt)
    }

    override suspend fun updateInput(sessionId: String, input: String?) {
        super.updateInput(sessionId, input)
    }

    override suspend fun renameSession(sessionId: String, name: PersistedAgentSessionName) {
        super.renameSession(sessionId, name)
    }

    override suspend fun renameSession(sessionId: String, name: String, source: PersistedAgentSessionNameSource) {
        super.renameSession(sessionId, name, source)
    }

    override suspend fun updateRating(sessionId: String, turnId: String, rating: Int) {
        super.updateRating(sessionId, turnId, rating)
    }

    override suspend fun softDeleteTurn(sessionId: String, turnId: String, deletedAt: Instant) {
        super.softDeleteTurn(sessionId, turnId, deletedAt)
    }

    override suspend fun restoreTurn(sessionId: String, turnId: String) {
        super.restoreTurn(sessionId, turnId)
    }
}
