/*
 * Project-level helpers that resolve the chat session store and add convenience operations on top
 * of it. The store is the project's NitriteChatSessionPersistenceService, taken from the IntelliJ
 * service container.
 */
@file:JvmName("ChatSessionPersistenceServiceKt")

package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.session.persistence.nitrite.NitriteChatSessionPersistenceService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.components.service

/**
 * The project's Nitrite-backed store (one per project; it filters by the signed-in user itself).
 */
fun ChatSessionPersistenceService(project: com.intellij.openapi.project.Project, user: String): ChatSessionPersistenceService {
    return project.service<NitriteChatSessionPersistenceService>()
}

fun com.intellij.openapi.project.Project.chatSessionsPersistenceService(user: String): ChatSessionPersistenceService {
    // Disposed or default projects fall back to the currently open one
    val platformProject = if (this.isDisposed || this.isDefault) ApplicationUtil.findCurrentProject() ?: project else this
    return ChatSessionPersistenceService(platformProject, user)
}

/**
 * Persists the rename first, then copies the new name and source onto the in-memory session so
 * anyone holding that object sees the change. It returns the same instance.
 */
fun ChatSessionPersistenceService.renameSession(session: PersistedChatSession, newName: String, source: PersistedChatSessionNameSource): PersistedChatSession {
    this.renameSession(session.id, newName, source)
    session.name.value = newName
    session.name.source = source
    return session
}

fun ChatSessionPersistenceService.getLastActiveSession(): PersistedChatSession? {
    // Descending order with a limit of 1 returns the first session in that order, or null when
    // there are no sessions.
    return this.getSessions(SortOrder.DESCENDING, 1).firstOrNull()
}
