/*
 * Converts edit turns to and from the Nitrite edit-turns entity. Gson turns the working set into a
 * JSON string, and Instants become epoch milliseconds.
 */
package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedEditTurn
import com.github.cyvotia.edit.message.workingSet.FileEditReference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.datetime.Instant
import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** A turn of an edit session as the Nitrite store keeps it; its working set is JSON, times are epoch milliseconds. */
@Entity("edit-turns")
data class NtEditTurn(
    @Id var id: String = "",
    var sessionId: String = "",
    var request: String = "",
    var response: String = "",
    var workingSet: String = "[]",
    var createdAt: Long = 0,
    var deletedAt: Long? = null,
    var rating: Int = 0,
)

/**
 * Gson needs this TypeToken to read back the list's element type. Without it, the elements would
 * come back as generic maps instead of FileEditReference.
 */
private val workingSetType = object : TypeToken<List<FileEditReference>>() {}.type

/**
 * The entity's constructor takes id before sessionId, which is the opposite order from
 * PersistedEditTurn. A turn that is not deleted keeps a null deletedAt.
 */
fun PersistedEditTurn.toNtEditTurn() = NtEditTurn(
    id, sessionId, request, response, Gson().toJson(workingSet), createdAt.toEpochMilliseconds(), deletedAt?.toEpochMilliseconds(), rating,
)

/**
 * Gson returns null for empty JSON input, and the elvis turns that into an empty list.
 */
fun NtEditTurn.toPersistedEditTurn() = PersistedEditTurn(
    sessionId, id, request, response, Gson().fromJson<List<FileEditReference>>(workingSet, workingSetType) ?: emptyList(),
    Instant.fromEpochMilliseconds(createdAt), deletedAt?.let { Instant.fromEpochMilliseconds(it) }, rating,
)
