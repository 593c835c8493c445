/*
 * Handles the JSON-RPC notification named conversation/preconditionsNotification by parsing its
 * payload into Preconditions, converting that to chat preconditions and handing the result to the
 * publisher. Notifications with any other name are declined by returning false.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.notification

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.precondition.ChatPreconditionsPublisher
import com.github.cyvotia.chat.precondition.toChatPreconditions
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement

/**
 * Listener for the JSON RPC notification carrying conversation preconditions.
 *
 * @property log Logger instance used for logging debug and warning messages.
 * @property preconditionsPublisher Publisher that receives the converted chat preconditions.
 */
data class ConversationPreconditionsNotificationListener(
    private val log: Logger = GitHubLogger(ConversationPreconditionsNotificationListener::class.java),
    private val preconditionsPublisher: ChatPreconditionsPublisher = ChatPreconditionsPublisher
) : JsonRpcNotificationListener {
    /**
     * Any name other than the preconditions notification returns false at once, and the message is
     * not read.
     */
    override fun handleMessage(name: String, message: JsonElement): Boolean {
        if (name != PRECONDITIONS_NOTIFICATION_NAME) {
            return false
        }
        // Parse, conversion or publish failures are logged as a warning and not rethrown.
        try {
            val preconditions = JsonRPC.parseResponse(message, Preconditions::class.java)
            log.debug("preconditions: $preconditions")
            preconditionsPublisher.publish(preconditions.toChatPreconditions())
        } catch (ex: Throwable) {
            log.warn("failed to publish preconditions", ex)
        }
        // Returns true whenever the name matches, even if publishing failed, so the notification
        // is reported as handled.
        return true
    }

    companion object {
        private const val PRECONDITIONS_NOTIFICATION_NAME = "conversation/preconditionsNotification"
    }
}
