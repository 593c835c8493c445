/*
 * Declares an application-wide message-bus topic that announces a selection reference being added
 * to an agent session. The companion both registers the topic and publishes to it. Code that adds
 * a reference calls the companion's onSelectionReferenceAddition, which forwards the project and
 * reference to every subscribed implementation.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Listener for selection reference addition events in the agent session.
 *
 * This listener is notified when a selection reference is added to the current agent session.
 */
fun interface AgentSelectionReferenceAdditionListener {
    /**
     * The string is the topic's identifier and must stay distinct from the removal topic's, or
     * subscribers would receive the wrong events.
     */
    companion object : AppLevelTopicRegistrar<AgentSelectionReferenceAdditionListener>(
        "copilot.agent.session.selection.reference.addition",
        AgentSelectionReferenceAdditionListener::class.java
    ) {
        /**
         * Invoked when a selection reference is added to the current agent session.
         *
         * @param project The project in which the reference was added.
         * @param reference The added file chat reference.
         */
        fun onSelectionReferenceAddition(project: Project, reference: FileChatReference) {
            // syncPublisher delivers to each subscriber before this call returns, so slow
            // listeners delay the caller.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic)
                .onSelectionReferenceAddition(project, reference)
        }
    }

    /**
     * Invoked when a selection reference is added to the current agent session.
     *
     * @param project The project in which the reference was added.
     * @param reference The added file chat reference.
     */
    fun onSelectionReferenceAddition(project: Project, reference: FileChatReference)
}
