/*
 * Sends reference removals over an application-level message bus topic. The companion's
 * onReferenceRemoval publishes to every registered listener, and each listener's own
 * onReferenceRemoval (such as the chat session controller's) decides whether the chip belongs to
 * its project.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

/**
 * Told when the user removes a file reference chip from the chat input.
 */
interface ChatReferenceRemovalListener {
    companion object : AppLevelTopicRegistrar<ChatReferenceRemovalListener>(
        "copilot.chat.reference.removal",
        ChatReferenceRemovalListener::class.java
    ) {
        fun onReferenceRemoval(referenceComponent: ReferenceComponent) {
            // syncPublisher delivers on the calling thread, so every subscriber has handled the
            // removal before this call returns.
            ApplicationManager.getApplication()
                .messageBus
                .syncPublisher(topic)
                .onReferenceRemoval(referenceComponent)
        }
    }

    fun onReferenceRemoval(referenceComponent: ReferenceComponent)
}
