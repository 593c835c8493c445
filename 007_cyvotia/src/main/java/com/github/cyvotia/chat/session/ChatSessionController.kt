package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatMessage
import com.intellij.openapi.project.Project

class ChatSessionController(
    val project: Project,
    chatSession: ChatSession = ChatSession()
) : UserMessageListener {

    val component = ChatSessionComponent(chatSession)

    /**
     * Registration comes after component is set, so a message delivered at once still has a
     * component to add to.
     */
    init {
        UserMessageListener.register(this)
    }

    /**
     * Every user message on the application bus lands here, whichever project sent it.
     */
    override fun onUserMessage(chatMessage: ChatMessage) {
        component.addUserMessage(chatMessage)
    }
}
