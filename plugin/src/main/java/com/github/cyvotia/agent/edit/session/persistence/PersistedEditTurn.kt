package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.edit.message.workingSet.FileEditReference
import kotlinx.datetime.Instant

/**
 * One stored request of an edit session: its text, the answer, and the working set it was sent with (each file with
 * its content before the request, which Restore puts back). A restored-away turn has a [deletedAt].
 */
data class PersistedEditTurn(
    val sessionId: String,
    val id: String,
    val request: String,
    val response: String,
    val workingSet: List<FileEditReference>,
    val createdAt: Instant,
    val deletedAt: Instant? = null,
    val rating: Int = 0,
)
