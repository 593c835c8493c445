/*
 * A single callback that receives a rated chat message with the action event behind it.
 */
package com.github.cyvotia.chat.rating

import com.github.cyvotia.chat.message.ChatMessage
import com.intellij.openapi.actionSystem.AnActionEvent

interface RatingListener {
    fun onRating(chatMessage: ChatMessage, actionEvent: AnActionEvent)
}
