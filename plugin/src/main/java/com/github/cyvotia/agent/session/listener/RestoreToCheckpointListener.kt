/*
 * Session bus topic fired when the user restores the session to the state before a message: the
 * message and everything below it are removed and the files are rolled back.
 */
package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.messageBus.Topic

interface RestoreToCheckpointListener {
    fun onRestoreToCheckpoint(messageComponent: CopilotAgentMessageComponent, message: CopilotAgentMessage)

    companion object {
        @JvmField
        val TOPIC = Topic(RestoreToCheckpointListener::class.java)
    }
}
