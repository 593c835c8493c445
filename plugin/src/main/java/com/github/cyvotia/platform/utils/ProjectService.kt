/*
 * Adapts IntelliJ projects into a caller-chosen type T: the factory maps the current project or
 * every open project through projectProvider. It also relays project open and close events from
 * the application message bus to registered handlers, mapping each project first.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener

/**
 * Utility interface to manage project references provided by [ProjectManager].
 */
interface ProjectService<T> {
    fun getCurrentProject(): T
    fun getAllProjects(): List<T>
    fun onProjectOpened(handler: (T) -> Unit)
    fun onProjectClosed(handler: (T) -> Unit)
}

/**
 * [ProjectService] factory function.
 */
fun <T> ProjectService(projectProvider: (Project) -> T): ProjectService<T> = object : ProjectService<T> {
    // projectProvider runs on every call, so no mapped value is cached between calls.
    override fun getCurrentProject(): T = projectProvider(getProject())
    override fun getAllProjects(): List<T> = ProjectManager.getInstance().openProjects.map(projectProvider)

    // Handlers run in registration order, and a handler added twice runs twice per event.
    private val projectOpenedHandlers: MutableList<(T) -> Unit> = mutableListOf()
    private val projectClosedHandlers: MutableList<(T) -> Unit> = mutableListOf()

    init {
        ApplicationManager.getApplication().messageBus.connect().also { connection ->
            connection.subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
                override fun projectOpened(project: Project) = projectOpenedHandlers.invoke(project)
                override fun projectClosed(project: Project) = projectClosedHandlers.invoke(project)

                // projectProvider runs once per handler, so with three handlers a single event
                // maps the project three times.
                private fun MutableList<(T) -> Unit>.invoke(project: Project) = this.forEach { it(projectProvider(project)) }
            })
        }
    }

    override fun onProjectOpened(handler: (T) -> Unit) {
        projectOpenedHandlers += handler
    }

    override fun onProjectClosed(handler: (T) -> Unit) {
        projectClosedHandlers += handler
    }
}

/**
 * See [ProjectService]
 */
fun PlatformProjectService(): ProjectService<Project> = ProjectService { it }
