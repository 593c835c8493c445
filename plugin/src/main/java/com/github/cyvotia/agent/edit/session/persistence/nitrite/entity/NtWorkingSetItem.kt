/*
 * Converts working-set items to and from the Nitrite edit-working-set-items entity. The state
 * travels as a JSON string through the helpers next to PersistedWorkingSetItemState.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.deserializeWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.serializeWorkingSetItemState
import org.dizitart.no2.collection.NitriteId
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** A working-set file of an edit session as the Nitrite store keeps it; its state is JSON. */
@Entity("edit-working-set-items")
data class NtWorkingSetItem(
    @Id var id: NitriteId? = null,
    var sessionId: String = "",
    var file: String = "",
    var state: String? = null,
)

/**
 * The entity id starts null and the session id comes from the caller, since the domain item
 * carries neither.
 */
fun PersistedWorkingSetItem.toNtWorkingSetItem(sessionId: String) = NtWorkingSetItem(null, sessionId, file, state.serializeWorkingSetItemState())

/**
 * A null state string gives the default state, which has no updatedContent.
 */
fun NtWorkingSetItem.toPersistedWorkingSetItem() = PersistedWorkingSetItem(file, deserializeWorkingSetItemState(state))
