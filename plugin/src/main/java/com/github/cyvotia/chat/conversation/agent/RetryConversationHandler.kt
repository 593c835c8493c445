/*
 * Watches the agent process for auth notifications and runs the stored callback on each one.
 * rememberCallback may be called before or after start, because the listener reads the callback
 * field only when a notification arrives.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.google.gson.JsonElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

class RetryConversationHandler {
    private var onReply: () -> Unit = {}

    private var registration: Disposable? = null

    fun start() {
        val listener = object : JsonRpcNotificationListener {
            override fun handleMessage(notificationName: String, message: JsonElement): Boolean {
                if (notificationName == "agentAuthNotification") {
                    onReply()
                    return true
                }
                return false
            }
        }
        // Any disposable from an earlier start is disposed before a new one is made, so only the
        // newest registration is kept.
        registration?.let { Disposer.dispose(it) }
        val disposable = Disposer.newDisposable()
        registration = disposable
        CopilotAgentProcessService.getInstance()
            .addNotificationListener(disposable, listener)
    }

    fun rememberCallback(function: () -> Unit) {
        this.onReply = function
    }
}
