package com.github.cyvotia.status

import com.intellij.util.messages.Topic

/**
 * Told of every status the plugin reaches, with the agent's message if it gave one.
 */
fun interface CopilotStatusListener {
    fun onCopilotStatus(status: CopilotStatus, customMessage: String?)

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<CopilotStatusListener> = Topic.create("copilot.status", CopilotStatusListener::class.java)
    }
}
