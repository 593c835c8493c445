/*
 * Runs a stored callback whenever the agent sends an agentAuthNotification. The callback is read
 * as each notification arrives, so rememberCallback may be called before or after start. Dispose,
 * reached through the plugin disposable that the handler registers with at construction, resets
 * the callback to a no-op.
 */
package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.CopilotPluginDisposable
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.google.gson.JsonElement
import com.intellij.openapi.Disposable

class RetryConversationHandler: Disposable {
    private var onReply: () -> Unit = { }

    init {
        CopilotPluginDisposable.register(this)
    }

    fun start() {
        val notificationListener = object : JsonRpcNotificationListener {
            override fun handleMessage(notificationName: String, message: JsonElement): Boolean {
                if (notificationName == "agentAuthNotification") {
                    onReply()
                    return true
                }
                return false
            }
        }
        // Uses this handler as the listener's disposable, so the listener's lifetime follows the
        // handler.
        CopilotAgentProcessService.getInstance().addNotificationListener(this, notificationListener)
    }

    fun rememberCallback(function: () -> Unit) {
        onReply = function
    }

    override fun dispose() {
        // clear the callback
        onReply = { }
    }
}
