/*
 * Creates one message-bus topic per instance and subscribes listeners to it on the application
 * bus.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

open class TopicRegistrar<L : Any>(topicName: String, clazz: Class<L>) {
    val topic: Topic<L>

    init {
        this.topic = Topic.create(topicName, clazz)
    }

    fun register(listener: L) {
        // Every call opens a new connection, so registering a listener twice delivers each message
        // to it twice.
        ApplicationManager.getApplication().messageBus.connect().subscribe(this.topic, listener)
    }
}
