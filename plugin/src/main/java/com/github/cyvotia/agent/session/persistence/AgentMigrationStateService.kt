/*
 * Keeps a per-project record of an agent data migration: a status plus pending session ids,
 * pending turn ids per session and pending working-set file URLs per session. The platform saves
 * State to the workspace file and also lists an older storage file marked deprecated. Each enqueue
 * or dequeue call changes one collection and then bumps the modification count so the change is
 * persisted.
 */
package com.github.cyvotia.agent.session.persistence

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(
    name = "AgentMigrationStateService",
    storages = [Storage("copilot.data.migration.agent.xml", deprecated = true), Storage("\$WORKSPACE_FILE\$")]
)
internal class AgentMigrationStateService : SimplePersistentStateComponent<AgentMigrationStateService.State>(
    State()
) {
    class State : BaseState() {
        /**
         * Defaults to NOT_STARTED when nothing has been persisted yet.
         */
        var migrationStatus: MigrationStatus by enum(MigrationStatus.NOT_STARTED)

        @get:XCollection
        val pendingSessionIds: MutableSet<String> by stringSet()

        @get:XMap
        val pendingTurns: MutableMap<String, MutableSet<String>> by map()

        @get:XMap
        val pendingWorkingSetItems: MutableMap<String, MutableSet<String>> by map()

        fun enqueueSessionId(id: String) {
            pendingSessionIds.add(id)
            // A duplicate id leaves the set unchanged, but the count is still bumped.
            incrementModificationCount()
        }

        fun enqueueTurn(sessionId: String, turnId: String) {
            // Creates the per-session set on first use, so enqueueing turns t1 and t2 for session
            // s gives {s: {t1, t2}}.
            pendingTurns.computeIfAbsent(sessionId) { mutableSetOf() }
                .add(turnId)
            incrementModificationCount()
        }

        fun enqueueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems.computeIfAbsent(sessionId) { mutableSetOf() }
                .add(fileUrl)
            incrementModificationCount()
        }

        fun dequeueSessionId(id: String) {
            pendingSessionIds.remove(id)
            incrementModificationCount()
        }

        fun dequeueTurnId(sessionId: String, turnId: String) {
            // An unknown session makes this a no-op, yet the modification count is still
            // incremented below.
            pendingTurns[sessionId]?.remove(turnId)
            // drop the session entry once its last pending turn is gone
            if (pendingTurns[sessionId]?.isEmpty() == true) {
                pendingTurns.remove(sessionId)
            }
            incrementModificationCount()
        }

        fun dequeueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems[sessionId]?.remove(fileUrl)
            // As with turns, an emptied session key is removed so no empty sets stay stored.
            if (pendingWorkingSetItems[sessionId]?.isEmpty() == true) {
                pendingWorkingSetItems.remove(sessionId)
            }
            incrementModificationCount()
        }
    }
}
