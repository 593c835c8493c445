/*
 * Renders an error message as an error pane and, when the error names a model, adds a model policy
 * notification whose accept action asks the surrounding chat to retry. The retry callback is
 * created before the notification and bound to it afterwards, because it needs the component to
 * find the message bus through the Swing data context. If building the notification throws, the
 * failure is logged and the pane is built without it.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.MessageComponentEventListener
import com.github.cyvotia.agent.message.MessageContent.Error
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.chat.message.ModelPolicyNotificationComponent
import com.github.cyvotia.util.MessageUtils
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.awt.Component

class ErrorRenderer : MessageContentRenderer<Error> {
    private val logger = Logger.getInstance(ErrorRenderer::class.java)

    override fun getContentType(): Class<Error> = Error::class.java

    override fun render(content: Error, parentDisposable: Disposable): Component {
        val modelPolicyNotificationComponent = content.model?.let { model ->
            try {
                val retryOnAccept = LateInitRetryOnModelPolicyGain()
                // The callback goes into the constructor first and receives the finished component
                // inside apply, which closes the loop between the two.
                ModelPolicyNotificationComponent(retryOnAccept, model).apply { retryOnAccept.component = this }
            } catch (e: Exception) {
                logger.warn("Failed to create model policy notification component", e)
                null
            }
        }

        return MessageUtils.getErrorPane(
            content.message,
            modelPolicyNotificationComponent,
            content.code,
            content.reason,
            content.model
        )
    }

    /**
     * Works as a no-argument function; it looks up the message bus lazily on the first call and
     * caches it until the bound component changes.
     */
    private inner class LateInitRetryOnModelPolicyGain(
        component: Component? = null
    ) : () -> Unit {
        private var messageBus: CopilotMessageBus? = null

        var component: Component? = component
            set(value) {
                if (value === field) {
                    return
                }
                field = value
                // Clearing the cached bus forces a fresh lookup from the new component's data
                // context on the next call.
                messageBus = null
            }

        override fun invoke() {
            // Before a component is bound, a call only logs at trace level and does nothing.
            if (component == null) {
                logger.trace("RetryOnModelPolicyGain is not binding to a component yet")
                return
            }
            if (messageBus == null) {
                val dataContext = DataManager.getInstance().getDataContext(component!!)
                messageBus = CopilotAgentDataKeys.MESSAGE_BUS.getData(dataContext)
            }
            // If the data context holds no message bus, nothing is published and the lookup is
            // tried again on the next call.
            messageBus?.let {
                val publisher = it.syncPublisher(MessageComponentEventListener.TOPIC)
                publisher?.onRetryAfterModelPolicyGain()
            }
        }
    }
}
