package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.intellij.util.messages.Topic

/** Told when the agent's edit tool gives the new full content of a file. */
interface EditFileToolEventListener {
    fun onDocumentEdit(identifier: ToolInvocationIdentifier, filePath: String, code: String)

    companion object {
        @JvmField
        val TOPIC: Topic<EditFileToolEventListener> =
            Topic.create("Copilot edit file tool", EditFileToolEventListener::class.java)
    }
}
