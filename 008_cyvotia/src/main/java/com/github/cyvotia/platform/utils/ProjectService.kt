/*
 * Wraps a per-project value behind a provider function. currentProject passes the `project` value
 * through the provider, allProjects maps every open project through it, and registered handlers
 * receive the provider's result when a project opens or closes. One application message-bus
 * listener is subscribed when the object is created. That listener reads the handler lists on each
 * event, so handlers added later still fire.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener

fun <T> ProjectService(projectProvider: (Project) -> T) =
    object : ProjectService<T> {

        // Recomputed on each read, not cached.
        override val currentProject get() = projectProvider(project)
        override val allProjects
            get() =
                ProjectManager.getInstance().openProjects.map(projectProvider)

        // Handlers run in registration order, and duplicates run once per registration.
        private val projectOpenedHandlers = mutableListOf<(T) -> Unit>()
        private val projectClosedHandlers = mutableListOf<(T) -> Unit>()

        override fun onProjectOpened(handler: (T) -> Unit) {
            projectOpenedHandlers.add(handler)
        }

        override fun onProjectClosed(handler: (T) -> Unit) {
            projectClosedHandlers.add(handler)
        }

        init {
            ApplicationManager.getApplication().messageBus.connect()
                .subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
                    override fun projectOpened(project: Project) {
                        invokeHandlers(projectOpenedHandlers, project)
                    }

                    override fun projectClosed(project: Project) {
                        invokeHandlers(projectClosedHandlers, project)
                    }

                    private fun invokeHandlers(handlers: List<(T) -> Unit>, project: Project) {
                        // The provider is called again for each handler, so N handlers mean N
                        // provider calls per event.
                        handlers.forEach { it(projectProvider(project)) }
                    }
                })
        }


    }

/**
 * An identity provider, so T is Project itself.
 */
fun PlatformProjectService() = ProjectService { it }
