/*
 * Tracks edit-session migration progress per project, which the platform saves to an XML storage
 * file. State holds a status enum and three pending queues: session ids, turn ids grouped by
 * session, and working-set file URLs grouped by session. Enqueue and dequeue calls change these
 * collections in place and then bump the modification count so the changed state gets saved.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.agent.session.persistence.MigrationStatus
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.XCollection
import com.intellij.util.xmlb.annotations.XMap

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "EditMigrationStateService", storages = [Storage("copilot.data.migration.edit.xml")])
private class EditMigrationStateService : SimplePersistentStateComponent<EditMigrationStateService.State>(State()) {
    class State : BaseState() {
        // track progress
        var migrationStatus by enum(MigrationStatus.NOT_STARTED)

        // event queue
        @get:XCollection
        val pendingSessionIds by stringSet()
        @get:XCollection
        val pendingTurns by map<String, MutableSet<String>>()
        @get:XMap
        val pendingWorkingSetItems by map<String, MutableSet<String>>()

        /**
         * Because the queues are sets, enqueuing the same id twice leaves only one entry.
         */
        fun enqueueSessionId(id: String) {
            pendingSessionIds.add(id)
            // Marks the state as modified so the platform persists the change to the set's
            // contents.
            incrementModificationCount()
        }

        fun enqueueTurn(sessionId: String, turnId: String) {
            // Creates the inner set on first use for a session, so the add on the next line finds
            // it.
            pendingTurns.computeIfAbsent(sessionId) { mutableSetOf() }
            pendingTurns[sessionId]?.add(turnId)
            incrementModificationCount()
        }

        fun enqueueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems.computeIfAbsent(sessionId) { mutableSetOf() }
            pendingWorkingSetItems[sessionId]?.add(fileUrl)
            incrementModificationCount()
        }

        fun dequeueSessionId(id: String) {
            pendingSessionIds.remove(id)
            incrementModificationCount()
        }

        fun dequeueTurnId(sessionId: String, turnId: String) {
            pendingTurns[sessionId]?.remove(turnId)
            // Drops the session key once its last turn is gone, so no empty set is stored;
            // dequeuing from an unknown session changes nothing but still bumps the count.
            if (pendingTurns[sessionId]?.isEmpty() == true) {
                pendingTurns.remove(sessionId)
            }
            incrementModificationCount()
        }

        fun dequeueWorkingSetItem(sessionId: String, fileUrl: String) {
            pendingWorkingSetItems[sessionId]?.remove(fileUrl)
            if (pendingWorkingSetItems[sessionId]?.isEmpty() == true) {
                pendingWorkingSetItems.remove(sessionId)
            }
            incrementModificationCount()
        }
    }
}
