package com.github.cyvotia.chat.session

import com.intellij.openapi.project.Project

/**
 * Locks and unlocks sessions per instance and accepts listeners. The project may be null.
 */
interface SessionManager {
    fun unlockSession(chatSession: ChatSession)
    fun lockSession(chatSession: ChatSession)
    fun addUnlockListener(chatUnlockListener: ChatUnlockListener)
    fun addLockListener(chatLockListener: ChatLockListener)
    fun isUnlocked(chatSession: ChatSession): Boolean
    /** The stored conversations, last active first; at most limit of them when given. */
    fun getChatSessions(limit: Int? = null): List<ChatSession>
    val project: Project?
}
