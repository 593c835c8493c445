/*
 * Declares an application-wide topic for reference removal. It also lets the companion act as a
 * ReferenceRemovalListener: each call is forwarded through the application message bus publisher
 * to every subscriber of that topic.
 */
package com.github.cyvotia.agent.references

import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

fun interface AgentReferenceRemovalListener {

  fun onReferenceRemoval(referenceComponent: ReferenceComponent)

  companion object :
    AppLevelTopicRegistrar<AgentReferenceRemovalListener>(
      "copilot.agent.session.reference.removal",
      AgentReferenceRemovalListener::class.java,
    ),
    ReferenceRemovalListener {
    // The publisher is looked up again on each call rather than kept in a field.
    override fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
      val publisher: AgentReferenceRemovalListener =
        ApplicationManager.getApplication().messageBus.syncPublisher(topic)

      publisher.onReferenceRemoval(referenceComponent)
    }
  }
}
