/*
 * Keeps project-level, persisted lists of chat data still waiting to be migrated to chat-agent: a
 * migration status, a set of session ids, and two maps keyed by session id, one to turn ids and
 * one to file URLs. Callers change the queues only through the enqueue and dequeue methods on
 * State. Each of those methods bumps the modification count so the component sees the state as
 * changed and saves it.
 */
package com.github.cyvotia.agent.session.persistence

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap

/**
 * State service to persist the pending chat data for migration to chat-agent.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(
    name = "AgentMigrationStateService",
    storages = [Storage("copilot.data.migration.agent.xml")],
)
private class AgentMigrationStateService :
    SimplePersistentStateComponent<AgentMigrationStateService.State>(State()) {
    class State : BaseState() {
        var migrationStatus by enum(MigrationStatus.NOT_STARTED)

        /**
         * Sets persist as XML collections. Adding an id that is already present leaves the set
         * unchanged, but the modification count is still bumped.
         */
        @get:XCollection
        val pendingSessionIds by stringSet()

        @get:XCollection
        val pendingTurns by map<String, MutableSet<String>>()

        @get:XMap
        val pendingWorkingSetItems by map<String, MutableSet<String>>()

        fun enqueueSessionId(id: String) {
            pendingSessionIds.add(id)
            incrementModificationCount()
        }

        /**
         * Creates the session's set on first use. For example, enqueueTurn("s1","t1") on an empty
         * map gives {"s1": {"t1"}}.
         */
        fun enqueueTurn(sessionId: String, turnId: String) {
            pendingTurns.computeIfAbsent(sessionId) { mutableSetOf() }.add(turnId)
            incrementModificationCount()
        }

        /**
         * Despite the name, this queues a file URL under the session in pendingWorkingSetItems.
         */
        fun enqueueSelectedModel(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems.computeIfAbsent(sessionId) { mutableSetOf() }.add(fileUrl)
            incrementModificationCount()
        }

        fun dequeueSessionId(id: String) {
            pendingSessionIds.remove(id)
            incrementModificationCount()
        }

        /**
         * If the session is unknown, nothing is removed and only the count is bumped.
         */
        fun dequeueTurnId(sessionId: String, turnId: String) {
            pendingTurns[sessionId]?.remove(turnId)
            // Drops a session whose set became empty, so no empty entries are saved. For example,
            // {"s1": {"t1"}} minus t1 gives {}.
            if (pendingTurns[sessionId]?.isEmpty() == true) {
                pendingTurns.remove(sessionId)
            }
            incrementModificationCount()
        }

        fun dequeueSelectedModel(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems[sessionId]?.remove(fileUrl)
            // Same cleanup as for turns: once the last URL is removed, the session key goes too.
            if (pendingWorkingSetItems[sessionId]?.isEmpty() == true) {
                pendingWorkingSetItems.remove(sessionId)
            }
            incrementModificationCount()
        }
    }
}
