/*
 * Helpers around the persistence service. One builds a service for a project and user, and swaps
 * in another project when the given one is disposed or is the default one. The others keep an
 * in-memory session in step with the store, or fetch the most recently active session.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.session.persistence.xodus.XdChatSessionPersistenceService
import com.github.cyvotia.platform.utils.getProject
import com.github.cyvotia.util.ApplicationUtil

// This is in place as a call to get an instance of the ChatSessionPersistenceService.
fun ChatSessionPersistenceService(project: Project, user: String): ChatSessionPersistenceService =
    XdChatSessionPersistenceService(project, user)

fun com.intellij.openapi.project.Project.chatSessionsPersistenceService(user: String): ChatSessionPersistenceService {
    // A disposed or default project is replaced by the current project from ApplicationUtil, or by
    // getProject() when there is none.
    val project = if (this.isDisposed || this.isDefault) {
        ApplicationUtil.findCurrentProject() ?: getProject()
    } else {
        this
    }
    return ChatSessionPersistenceService(Project(project), user)
}

fun ChatSessionPersistenceService.renameSession(
    session: PersistedChatSession,
    newName: String,
    source: PersistedChatSessionNameSource
): PersistedChatSession {
    // The id-based interface member does the stored rename. The two assignments after it mirror
    // the change onto the passed object, which is itself returned.
    this.renameSession(session.id, newName, source)
    session.name.value = newName
    session.name.source = source

    return session
}

// Returns the most recently active session, if any.
fun ChatSessionPersistenceService.getLastActiveSession(): PersistedChatSession? =
    getSessions(
        SortOrder.DESCENDING,
        1
    ).firstOrNull()
