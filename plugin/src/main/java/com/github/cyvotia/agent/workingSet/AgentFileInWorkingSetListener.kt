/*
 * Declares an application-wide message bus topic for working-set changes, and two helpers that
 * publish to it. Because the topic is app-level, each event carries its project, and a listener
 * tells its own project's events apart by that argument.
 */
package com.github.cyvotia.agent.workingSet

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Listener for files added to or removed from the working set of the agent session of a project. */
interface AgentFileInWorkingSetListener {
    companion object : AppLevelTopicRegistrar<AgentFileInWorkingSetListener>(
        "copilot.agent.session.workingSet",
        AgentFileInWorkingSetListener::class.java
    ) {
        /**
         * syncPublisher delivers to every subscriber on the calling thread before this returns.
         */
        fun syncWorkingSetAddition(project: Project, virtualFile: VirtualFile) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onWorkingSetAddition(project, virtualFile)
        }

        /**
         * Delivered the same way as an addition, through the removal method.
         */
        fun syncWorkingSetRemoval(project: Project, virtualFile: VirtualFile) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onWorkingSetRemoval(project, virtualFile)
        }
    }

    fun onWorkingSetAddition(project: Project, virtualFile: VirtualFile)

    fun onWorkingSetRemoval(project: Project, virtualFile: VirtualFile)
}
