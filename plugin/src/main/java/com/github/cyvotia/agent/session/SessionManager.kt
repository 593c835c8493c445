package com.github.cyvotia.agent.session

import javax.swing.JComponent

/**
 * Manager for managing sessions.
 *
 * @param TSession The type of session managed by this controller.
 * @param TSessionEvent The type of event that affects session state.
 */
interface SessionManager<TSession: Session, TSessionEvent> {
    /**
     * The root component for those who control this controller.
     */
    val component: JComponent

    /**
     * The currently active session.
     */
    val currentSession: TSession

    /**
     * Invokes an event that may affect the session state.
     *
     * @param event The event to invoke.
     */
    fun invokeEvent(event: TSessionEvent)

    /**
     * Checks if the session manager is enabled.
     *
     * @return `true` if the session manager is enabled; otherwise, `false`.
     */
    fun isEnabled(): Boolean

    /**
     * Gets a session by its ID.
     *
     * @param id The ID of the session to retrieve.
     * @return The session retrieved based on the specified ID; otherwise `null` if not found.
     */
    suspend fun getSession(id: String): TSession?

    /**
     * Lists all sessions.
     *
     * @param limit The maximum number of sessions to return; or `null` to return all.
     * @return A list of sessions.
     */
    suspend fun listSessions(limit: Int? = null): List<TSession>

    /**
     * Lists all sessions in summary.
     *
     * @param limit The maximum number of sessions to return; or `null` to return all.
     * @return A list of session listings.
     */
    suspend fun listSessionsSummary(limit: Int? = null): List<TSession>

    /**
     * Creates a new session.
     *
     * @param init A block to initialize the session after it's created.
     * @return The newly created session.
     */
    suspend fun createSession(init: TSession.() -> Unit = {}): TSession

    /**
     * Deletes a session.
     *
     * @param id The ID of the session to delete.
     */
    suspend fun deleteSession(id: String)

    /**
     * Activates a session.
     *
     * @param id The ID of the session to activate.
     * @return The activated session.
     */
    suspend fun activateSession(id: String): TSession?

    /**
     * Activates a session.
     *
     * @param session The session to activate.
     * @return The activated session.
     */
    suspend fun activateSession(session: TSession): TSession?
}
