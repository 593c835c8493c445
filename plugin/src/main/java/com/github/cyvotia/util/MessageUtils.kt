package com.github.cyvotia.util

import com.github.cyvotia.chat.message.MessageContentPanel
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.chat.message.UpgradeNotificationComponent
import com.intellij.openapi.project.Project
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * MessageUtils is a utility class that provides helper functions to create and format notification components
 * in the correct format for the chat interface.
 */
class MessageUtils(private val project: Project) {
    fun setError(
        messageContentPanel: MessageContentPanel,
        message: String,
        modelPolicyNotificationComponent: JPanel? = null,
        code: Int? = 0,
        reason: String? = null
    ) {
        // Appends a pane to the panel and leaves existing content in place.
        messageContentPanel.add(getErrorPane(message, modelPolicyNotificationComponent, code, reason))
    }

    /**
     * Returns an error pane component based on the message and error details, falling back on a generic
     * error notification.
     */
    fun getErrorPane(
        message: String,
        modelPolicyNotificationComponent: JPanel? = null,
        code: Int? = 0,
        reason: String? = null
    ): JComponent {
        // The generic error notification is built only when neither special case applies.
        return getErrorPane(
            message,
            modelPolicyNotificationComponent,
            code,
            reason,
            Supplier<JComponent> { NotificationComponent(message, NotificationType.ERROR) }
        )
    }

    /**
     * Returns an error pane component based on the message and error details.
     */
    fun getErrorPane(
        message: String,
        modelPolicyNotificationComponent: JPanel? = null,
        code: Int? = 0,
        reason: String? = null,
        default: Supplier<JComponent>
    ): JComponent {
        // Branch order matters: 402 wins whatever the reason. The policy component is used only
        // for a 400 with that exact reason when one was passed in. A null or default 0 code always
        // falls through to the supplied default.
        return when {
            // Model credits quota exceeded: Show upgrade plan component
            code == 402 -> UpgradeNotificationComponent(project, message)

            // Model is not enabled by policy: show the provided policy notification component
            code == 400 && reason == "model_not_supported" && modelPolicyNotificationComponent != null -> modelPolicyNotificationComponent

            // Fall back on the supplied component
            else -> default.get()
        }
    }
}
