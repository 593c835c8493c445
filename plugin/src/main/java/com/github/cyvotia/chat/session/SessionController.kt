/*
 * Gives access to a chat session and its manager, with calls to lock and unlock it.
 */
package com.github.cyvotia.chat.session

interface SessionController {
    val session: ChatSession
    val chatSessionManager: SessionManager
    fun lockSession()
    fun unlockSession()
}
