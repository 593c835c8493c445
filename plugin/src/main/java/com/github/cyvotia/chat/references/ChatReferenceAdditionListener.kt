package com.github.cyvotia.chat.references

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Told when the user adds a file as a reference to the chat (editor menu, drag and drop, the reference popup).
 */
interface ChatReferenceAdditionListener {
    companion object : AppLevelTopicRegistrar<ChatReferenceAdditionListener>(
        "copilot.chat.reference.addition",
        ChatReferenceAdditionListener::class.java
    ) {
        fun onReferenceAddition(project: Project, virtualFile: VirtualFile) {
            ApplicationManager.getApplication()
                .messageBus
                .syncPublisher(topic)
                .onReferenceAddition(project, virtualFile)
        }
    }

    fun onReferenceAddition(project: Project, virtualFile: VirtualFile)
}
