// Stand-in for the IntelliJ Platform's ProjectManager: a plain host implementation, not the real platform.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

/**
 * Holds open projects and listeners; getInstance asks the application for this service, while
 * getInstanceIfCreated gives null when no application or service exists yet.
 */
abstract class ProjectManager {
    abstract val openProjects: Array<Project>
    abstract val defaultProject: Project
    abstract fun addProjectManagerListener(listener: ProjectManagerListener)
    abstract fun removeProjectManagerListener(listener: ProjectManagerListener)
    abstract fun addProjectManagerListener(project: Project, listener: ProjectManagerListener)
    abstract fun loadAndOpenProject(filePath: String): Project?
    abstract fun closeAndDispose(project: Project): Boolean

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<ProjectManagerListener> = Topic("Project open and close events", ProjectManagerListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)

        @JvmStatic
        fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)

        @JvmStatic
        fun getInstanceIfCreated(): ProjectManager? = ApplicationManager.getApplicationOrNull()?.getServiceIfCreated(ProjectManager::class.java)
    }
}
