/*
 * Holds a session read together with its turns, and converts it to the persisted form by way of
 * NtChatSession.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

/** A session joined with its turns (the store's lookup of [NtTurn.sessionId] on [NtChatSession.id]). */
data class NtChatSessionWithTurn(
    var id: String = "",
    var name: NtChatSessionName = NtChatSessionName(),
    var projectName: String = "",
    var user: String? = null,
    var createdAt: Long = 0,
    var activeAt: Long = 0,
    var modifiedAt: Long = 0,
    var editorName: String = "",
    var editorVersion: String = "",
    var editorPluginVersion: String = "",
    var input: String? = null,
    var turns: List<NtTurn> = emptyList(),
)

/**
 * The turns argument is used, not the turns field, so the caller chooses which turns are attached.
 */
fun NtChatSessionWithTurn.toPersistedChatSession(turns: List<NtTurn>) =
    NtChatSession(id, name, projectName, user, createdAt, activeAt, modifiedAt, editorName, editorVersion, editorPluginVersion, input)
        .toPersistedChatSession(turns)
