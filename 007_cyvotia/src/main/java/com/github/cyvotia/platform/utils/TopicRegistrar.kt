/*
 * Pairs a named topic with its listener interface; register subscribes a listener through a new
 * connection to the application-wide message bus.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

open class TopicRegistrar<L>(topicName: String, clazz: Class<L>) {

    val topic: Topic<L> = Topic.create(topicName, clazz)

    fun register(listener: L) {
        ApplicationManager.getApplication()
            .messageBus
            .connect()
            .subscribe(topic, listener)
    }
}
