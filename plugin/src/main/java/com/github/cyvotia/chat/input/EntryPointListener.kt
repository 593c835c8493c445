package com.github.cyvotia.chat.input

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Told when an entry point (a slash command from a menu) sends text to the chat of a project.
 */
interface EntryPointListener {
    companion object : AppLevelTopicRegistrar<EntryPointListener>(
        "copilot.chat.entry.point",
        EntryPointListener::class.java
    ) {
        fun onEntryPoint(content: String, project: Project?) {
            ApplicationManager.getApplication()
                .messageBus
                .syncPublisher(topic)
                .onEntryPoint(content, project)
        }
    }

    fun onEntryPoint(content: String, project: Project?)
}
