package com.github.cyvotia.api

/**
 * Which chat session a query of the public chat API goes to.
 */
sealed class SessionIdOption {
    /** The session shown in the chat window now (a new one if there is none). */
    object CurrentSession : SessionIdOption()

    /** A fresh session. */
    object NewSession : SessionIdOption()

    /** The session with this id. */
    data class ExistingSession(val sessionId: String) : SessionIdOption()
}
