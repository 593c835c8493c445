package com.github.cyvotia.chat.conversation.agent.tool

import com.intellij.util.messages.Topic

/** Told when the agent's create_file tool asks for a new file with the given content. */
interface CreateFileToolEventListener {
    fun onFileCreated(identifier: ToolInvocationIdentifier, filePath: String, content: String)

    companion object {
        @JvmField
        val TOPIC: Topic<CreateFileToolEventListener> =
            Topic.create("Copilot create file tool", CreateFileToolEventListener::class.java)
    }
}
