/*
 * Hands out the Nitrite-backed persistence service of a project and adds helpers on top of it. A
 * disposed or default project is swapped for the current one before the lookup. Renaming writes by
 * id and then updates the passed session. The newest session is the first of a descending list
 * limited to one.
 */
package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.chat.session.persistence.nitrite.NitriteChatSessionPersistenceService
import com.github.cyvotia.platform.utils.getProject
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

fun ChatSessionPersistenceService(platformProject: com.intellij.openapi.project.Project, user: String): ChatSessionPersistenceService =
    platformProject.service<NitriteChatSessionPersistenceService>()

fun Project.chatSessionsPersistenceService(user: String): ChatSessionPersistenceService {
    val platformProject = if (this.isDisposed || this.isDefault) {
        ApplicationUtil.findCurrentProject() ?: getProject()
    } else {
        this
    }

    return ChatSessionPersistenceService(platformProject, user)
}

fun ChatSessionPersistenceService.renameSession(
    session: PersistedChatSession,
    newName: String,
    source: PersistedChatSessionNameSource
): PersistedChatSession {
    renameSession(session.id, newName, source)
    // Returns the same instance, changed in place, so callers holding it see the new name without
    // reloading.
    return session.apply {
        name.value = newName
        name.source = source
    }
}

fun ChatSessionPersistenceService.getLastActiveSession(): PersistedChatSession? =
    getSessions(SortOrder.DESCENDING, 1).firstOrNull()
