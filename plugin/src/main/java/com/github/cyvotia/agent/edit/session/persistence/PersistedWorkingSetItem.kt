package com.github.cyvotia.agent.edit.session.persistence

/** One file (its URL) of an edit session's working set. */
data class PersistedWorkingSetItem(val file: String, val state: PersistedWorkingSetItemState = PersistedWorkingSetItemState())
