package com.github.cyvotia.platform.utils.events

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic

/***
 * This class is designed for register the listener only for Application level topic.
 * If we need to register a listener of project level, create the corresponding class like the topic of [Project]
 */
open class AppLevelTopicRegistrar<L : Any>(topicName: String, clazz: Class<L>) {

    /**
     * The topic is fixed at construction, so every register call on this instance shares it.
     */
    val topic: Topic<L> = Topic.create(topicName, clazz)

    /**
     * Each call opens a new application-bus connection. Disconnecting or disposing it unsubscribes
     * the listener, so the caller owns its lifetime.
     */
    fun register(listener: L): MessageBusConnection {
        return ApplicationManager.getApplication().messageBus.connect().also { it.subscribe(topic, listener) }
    }

}
