/*
 * Creates a named topic for listener type L and subscribes listeners to it on the application
 * message bus.
 */
package com.github.cyvotia.platform.utils.events

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic

open class ProjectLevelTopicRegistrar<L: Any>(topicName: String, clazz: Class<L>) {
    val topic: Topic<L> = Topic.create(topicName, clazz)

    /**
     * Each call opens a new connection that the caller owns and must disconnect.
     */
    fun register(listener: L): MessageBusConnection {
        return ApplicationManager.getApplication().messageBus.connect().also { it.subscribe(topic, listener) }
    }
}
