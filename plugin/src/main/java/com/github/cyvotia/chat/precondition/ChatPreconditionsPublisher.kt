package com.github.cyvotia.chat.precondition

import com.github.cyvotia.platform.utils.application

/** Publishes chat preconditions on the application topic that [ChatPreconditionsListener] listens to. */
interface ChatPreconditionsPublisher {
    fun publish(preconditions: ChatPreconditions)

    companion object : ChatPreconditionsPublisher {
        override fun publish(preconditions: ChatPreconditions) {
            application().messageBus.syncPublisher(ChatPreconditionsEventing.topic).onPreconditions(preconditions)
        }
    }
}
