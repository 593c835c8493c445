/*
 * Declares a message-bus topic for code block drag events. Its companion registers that topic and
 * also acts as a ScrollingDragListener that relays each event onward.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface CodeBlockDragListener {

    companion object : ProjectLevelTopicRegistrar<CodeBlockDragListener>(
        "copilot.chat.codeblock.drag",
        CodeBlockDragListener::class.java,
    ), ScrollingDragListener {
        override fun onDragEvent(event: DragEvent) {
            // The publish is synchronous on the application bus, so every subscriber handles the
            // event before this call returns.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(this.topic).onDragEvent(event)
        }
    }

    fun onDragEvent(event: DragEvent)
}
