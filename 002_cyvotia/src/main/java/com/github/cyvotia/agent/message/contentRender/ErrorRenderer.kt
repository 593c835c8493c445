/*
 * Renders an error message as an error pane built by MessageUtils. When the error names a model,
 * it also adds a model-policy notification whose retry callback is created first and bound to the
 * component afterwards, because each needs the other. The trailing lambda supplies a plain
 * notification whose text depends on the error code. When the retry callback runs, it finds the
 * message bus through its component's data context and publishes a retry-last-request event.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.SessionEventListener
import com.github.cyvotia.chat.message.ModelPolicyNotificationComponent
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.util.MessageUtils
import com.intellij.ide.DataManager
import com.intellij.openapi.diagnostic.Logger
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JPanel

internal class ErrorRenderer : MessageContentRenderer<MessageContent.Error> {
    private val logger = Logger.getInstance(ErrorRenderer::class.java)
    override val contentType: Class<MessageContent.Error>
        get() = MessageContent.Error::class.java

    override fun render(content: MessageContent.Error): Component = MessageUtils.getErrorPane(
        content.message,
        content.model?.let {
            // Any failure while building the notification is logged and turns into null, so the
            // error pane still renders without the policy component.
            try {
                val binding = LateInitRetryOnModelPolicyGain()
                ModelPolicyNotificationComponent(binding, it).also {
                    // This binding closes the cycle: the component already holds the callback, and
                    // now the callback learns its component.
                    binding.component = it
                }
            } catch (e: Exception) {
                Logger.getInstance(ErrorRenderer::class.java)
                    .warn("Failed to create model policy notification component", e)
                null
            } as JPanel?
        },
        content.code,
        content.reason,
        content.model
    ) {
        // A null code counts as 0 and keeps the original message; only negative codes switch to
        // the generic bundle text, so code -1 shows the bundle string while code 400 shows
        // content.message.
        val messageToDisplay = if ((content.code ?: 0) >= 0) {
            content.message
        } else {
            CopilotBundle.get("copilot.agent.session.conversation.request.error")
        }
        // A null or non-negative code needs a non-null message here, or the non-null assertion
        // throws.
        NotificationComponent(messageToDisplay!!, NotificationType.ERROR) as JComponent
    }

    /**
     * Retry callback that is bound to its component after creation; the message bus is
     * resolved lazily from the component's data context on first use.
     */
    private inner class LateInitRetryOnModelPolicyGain(component: Component? = null) : () -> Unit {
        /**
         * Cached bus, which is cleared whenever a different component is assigned so the next
         * retry looks it up again from the new component's context.
         */
        private var messageBus: CopilotMessageBus? = null

        var component: Component? = component
            set(value) {
                if (value === field) return
                field = value
                messageBus = null
            }

        override fun invoke() {
            // A retry fired before binding does nothing beyond a trace log.
            if (component == null) {
                logger.trace("RetryOnModelPolicyGain is not binding to a component yet")
                return
            }
            if (messageBus == null) {
                // The lookup is checked again inside the lock so concurrent first calls resolve
                // the bus once; if the context has no bus, the retry is dropped with a warning and
                // later calls try again.
                synchronized(this) {
                    if (messageBus == null) {
                        messageBus = CopilotAgentDataKeys.MESSAGE_BUS
                            .getData(DataManager.getInstance().getDataContext(component))
                    }
                    if (messageBus == null) {
                        logger.warn("Failed to get message bus from data context")
                        return
                    }
                }
            }
            messageBus?.syncPublisher(SessionEventListener.TOPIC)?.onRetryLastRequest()
        }
    }
}
