@file:JvmName("ChatSessionPersistenceServiceKt")

package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.session.persistence.xodus.XdChatSessionPersistenceService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.util.ApplicationUtil

/**
 * Each call builds a new Xodus-backed service.
 */
fun ChatSessionPersistenceService(project: Project, user: String): ChatSessionPersistenceService {
    return XdChatSessionPersistenceService(project, user)
}

fun com.intellij.openapi.project.Project.chatSessionsPersistenceService(user: String): ChatSessionPersistenceService {
    // Disposed or default projects fall back to the currently open one
    val platformProject = if (this.isDisposed || this.isDefault) ApplicationUtil.findCurrentProject() ?: project else this
    return ChatSessionPersistenceService(Project(platformProject), user)
}

fun ChatSessionPersistenceService.renameSession(session: PersistedChatSession, newName: String, source: PersistedChatSessionNameSource): PersistedChatSession {
    // Stores the rename first, so if that throws, the in-memory session keeps its old name and
    // source.
    this.renameSession(session.id, newName, source)
    session.name.value = newName
    session.name.source = source
    return session
}

fun ChatSessionPersistenceService.getLastActiveSession(): PersistedChatSession? {
    // A limit of 1 returns only the newest session, or null if there are none.
    return this.getSessions(SortOrder.DESCENDING, 1).firstOrNull()
}
