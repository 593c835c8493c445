package com.github.cyvotia.chat.session

import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.ProjectService
import com.intellij.openapi.project.Project

class ChatSessionManagerProvider {
    private val projectService: ProjectService<Project> = PlatformProjectService()
    /**
     * Keyed by project location hash. The entry is removed on project close, so reopening creates a new
     * manager.
     */
    private val chatSessionManagers = mutableMapOf<String, ChatSessionManager>()

    init {
        projectService.onProjectClosed { chatSessionManagers.remove(it.locationHash) }
    }

    fun getChatSessionManager(project: Project): ChatSessionManager {
        return chatSessionManagers.getOrPut(project.locationHash) { ChatSessionManager(project) }
    }
}
