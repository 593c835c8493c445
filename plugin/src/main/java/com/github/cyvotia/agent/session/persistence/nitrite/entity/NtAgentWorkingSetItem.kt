/*
 * Stores one working-set file of an agent session as an entity in the agent-working-set-items
 * collection, with the session id and the file URL beside its state, which is kept as JSON.
 */
package com.github.cyvotia.agent.session.persistence.nitrite.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.deserializeAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.serializeAgentWorkingSetItemState
import org.dizitart.no2.collection.NitriteId
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** A working-set file of an agent session as the Nitrite store keeps it; its state is JSON. */
@Entity("agent-working-set-items")
data class NtAgentWorkingSetItem(
    @Id var id: NitriteId? = null,
    var sessionId: String = "",
    var fileUrl: String = "",
    var state: String? = null,
)

/**
 * The session id is passed in because the persisted item does not carry one; the entity starts
 * with no id of its own.
 */
fun PersistedAgentWorkingSetItem.toNtAgentWorkingSetItem(sessionId: String) =
    NtAgentWorkingSetItem(null, sessionId, fileUrl, state.serializeAgentWorkingSetItemState())

/**
 * A null state reads back as a state with both contents null.
 */
fun NtAgentWorkingSetItem.toPersistedAgentWorkingSetItem() =
    PersistedAgentWorkingSetItem(fileUrl, deserializeAgentWorkingSetItemState(state))
