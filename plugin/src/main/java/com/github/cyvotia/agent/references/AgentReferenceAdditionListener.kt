/*
 * Declares an application-wide message-bus topic that announces a file being added as a reference
 * to an agent session, for example by dropping it on the chat window. The companion registers the
 * topic and publishes to it.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Listener for files added as references to the agent session of [Project]. */
fun interface AgentReferenceAdditionListener {
    companion object : AppLevelTopicRegistrar<AgentReferenceAdditionListener>(
        "copilot.agent.session.reference.addition",
        AgentReferenceAdditionListener::class.java
    ) {
        fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
                .onReferenceAddition(project, virtualFile)
        }
    }

    fun onReferenceAddition(project: Project, virtualFile: VirtualFile)
}
