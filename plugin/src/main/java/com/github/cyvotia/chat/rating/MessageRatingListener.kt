/*
 * Defines a rating callback and, through its companion, a sender that relays each rating to all
 * listeners on an application-wide message bus topic.
 */
package com.github.cyvotia.chat.rating

import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager

interface MessageRatingListener {
    fun onRating(chatMessage: ChatMessage, actionEvent: AnActionEvent)

    companion object : RatingListener,
        AppLevelTopicRegistrar<MessageRatingListener>(
            topicName = "copilot.chat.message.rating",
            clazz = MessageRatingListener::class.java) {
        override fun onRating(chatMessage: ChatMessage, actionEvent: AnActionEvent) {
            // syncPublisher hands the call to every subscriber of the registrar's topic on the
            // calling thread before returning.
            ApplicationManager.getApplication().messageBus.syncPublisher(topic).onRating(chatMessage, actionEvent)
        }
    }
}
