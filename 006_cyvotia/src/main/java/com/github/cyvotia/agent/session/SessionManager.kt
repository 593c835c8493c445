/*
 * Defines a session store generic over its session and event types. Lookup, listing with an
 * optional limit, creation with an init block, deletion and activation by id or instance are
 * suspending calls. The Swing component, enabled check and event dispatch are synchronous.
 */
package com.github.cyvotia.agent.session

import javax.swing.JComponent

interface SessionManager<TSession : Session, TSessionEvent> {
    val currentSession: TSession

    suspend fun getSession(id: String): TSession?
    suspend fun listSessions(limit: Int? = null): List<TSession>
    suspend fun listSessionsSummary(limit: Int? = null): List<TSession>
    suspend fun createSession(init: (TSession.() -> Unit) = {}): TSession
    suspend fun deleteSession(id: String)
    suspend fun activateSession(id: String): TSession
    suspend fun activateSession(session: TSession): TSession

    val component: JComponent
    fun isEnabled(): Boolean
    fun invokeEvent(event: TSessionEvent)
}
