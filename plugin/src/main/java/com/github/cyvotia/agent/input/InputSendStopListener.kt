/*
 * Session bus topic on which the agent input panel asks to send the typed text or to stop the
 * running request. The session controller is the listener.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.messageBus.Topic
import com.intellij.openapi.actionSystem.DataContext

interface InputSendStopListener {
    fun onSend(text: String, dataContext: DataContext)

    fun onStop(dataContext: DataContext)

    companion object {
        @JvmField
        val TOPIC = Topic(InputSendStopListener::class.java)
    }
}
