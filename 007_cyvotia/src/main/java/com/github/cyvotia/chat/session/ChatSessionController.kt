package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatMessage
import com.intellij.openapi.project.Project

class ChatSessionController(
    val project: Project,
    chatSession: ChatSession = ChatSession()
) : UserMessageListener {

    val component = ChatSessionComponent(project, chatSession)

    /**
     * Registration comes after component is set, so a message delivered at once still has a
     * component to add to.
     */
    init {
        project.messageBus.connect().subscribe(UserMessageListener.topic, this)
    }

    /**
     * User messages published on this project's bus land here; other projects' messages don't.
     */
    override fun onUserMessage(chatMessage: ChatMessage) {
        component.addUserMessage(chatMessage)
    }
}
