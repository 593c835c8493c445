package com.github.cyvotia.chat.session

/**
 * Trait to provide a controlable session component.
 */
interface SessionController {
    
    val session: ChatSession

    val chatSessionManager: SessionManager

    fun unlockSession()

    fun lockSession()

    /**
     * Callers that omit the flag stop responses as not filtered.
     */
    fun stopActiveResponses(isResponseFiltered: Boolean = false)
}
