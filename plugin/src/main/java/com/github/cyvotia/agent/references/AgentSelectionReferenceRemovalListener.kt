/*
 * Declares an application-wide message-bus topic that announces a selection reference being
 * removed from an agent session, mirroring the addition listener. The companion registers the
 * topic and also publishes to it. Code that drops a reference calls the companion's
 * onSelectionReferenceRemoval, which passes the project and reference on to every subscriber.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Listener for selection reference removal events in the agent session.
 *
 * This listener is notified when a selection reference is removed from the current agent session.
 */
fun interface AgentSelectionReferenceRemovalListener {
    /**
     * The identifier string keys the topic on the application bus and must stay distinct from the
     * addition topic's.
     */
    companion object : AppLevelTopicRegistrar<AgentSelectionReferenceRemovalListener>(
        "copilot.agent.session.selection.reference.removal",
        AgentSelectionReferenceRemovalListener::class.java
    ) {
        /**
         * Invoked when a selection reference is removed from the current agent session.
         *
         * @param project The project in which the reference was removed.
         * @param reference The removed file chat reference.
         */
        fun onSelectionReferenceRemoval(project: Project, reference: FileChatReference) {
            // Delivery is synchronous, so every subscriber's handler finishes before the caller
            // continues.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
                .onSelectionReferenceRemoval(project, reference)
        }
    }

    /**
     * Invoked when a selection reference is removed from the current agent session.
     *
     * @param project The project in which the reference was removed.
     * @param reference The removed file chat reference.
     */
    fun onSelectionReferenceRemoval(project: Project, reference: FileChatReference)
}
