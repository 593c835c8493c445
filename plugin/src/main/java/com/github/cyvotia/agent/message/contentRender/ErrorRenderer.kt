/*
 * Renders error content as an error pane from MessageUtils, with an optional model-policy
 * notification whose retry callback republishes the last request. The callback is created without
 * a component, the policy component is built with it, and the callback is then bound back, so it
 * can find the message bus through that component. If building the policy component throws, the
 * pane is built without it and the callback stays unbound, doing nothing when invoked. The
 * fallback notification shows the content's message for a missing or non-negative code, and a
 * generic bundle string otherwise.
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
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.awt.Component

/**
 * Renderer for Error information.
 */
internal class ErrorRenderer(private val project: Project) : MessageContentRenderer<MessageContent.Error> {
    private val logger = Logger.getInstance(ErrorRenderer::class.java)
    override fun getContentType(): Class<MessageContent.Error> = MessageContent.Error::class.java

    override fun render(content: MessageContent.Error, parentDisposable: Disposable): Component {
        return LateInitRetryOnModelPolicyGain().let { retry ->
            val policyComponent = try {
                ModelPolicyNotificationComponent(retry, content.modelName, content.modelProviderName)
            } catch (e: Exception) {
                logger.warn("Failed to create model policy notification component", e)
                null
            }
            // Binding after construction breaks the cycle: the component needs the callback to be
            // built, and the callback needs the component to find the bus.
            retry.component = policyComponent

            MessageUtils(project).getErrorPane(
                content.message,
                policyComponent,
                content.code,
                content.reason
            ) {
                // A null code counts as 0, so it shows content.message; a code of -1 shows the
                // bundle text. The !! throws if the chosen string is null.
                NotificationComponent(
                    (if ((content.code ?: 0) >= 0) content.message
                    else CopilotBundle.get("copilot.agent.session.conversation.request.error"))!!,
                    NotificationType.ERROR
                )
            }
        }
    }

    private inner class LateInitRetryOnModelPolicyGain(
        component: Component? = null
    ) : () -> Unit {

        /**
         * Caches the bus; it is cleared whenever the component changes, so the next lookup uses
         * the new component.
         */
        private var messageBus: CopilotMessageBus? = null

        /**
         * The component must be set later.
         */
        var component: Component? = component
            set(value) {
                // Reassigning the same component keeps the cached bus.
                if (value == field) return
                field = value
                messageBus = null
            }

        override fun invoke() {
            if (component == null) {
                logger.trace("RetryOnModelPolicyGain is not binding to a component yet")
                return
            }
            // Check, lock, recheck, so concurrent invocations resolve the bus once; a failed
            // lookup is tried again on the next invoke.
            if (messageBus == null) synchronized(this) {
                if (messageBus == null) {
                    messageBus = CopilotAgentDataKeys.MESSAGE_BUS
                        .getData(DataManager.getInstance().getDataContext(component))
                }
                if (messageBus == null) {
                    logger.warn("Failed to get message bus from data context")
                    return
                }
            }
            // Publishes onRetryLastRequest synchronously to the SessionEventListener subscribers.
            messageBus?.syncPublisher(SessionEventListener.TOPIC)?.onRetryLastRequest()
        }
    }
}
