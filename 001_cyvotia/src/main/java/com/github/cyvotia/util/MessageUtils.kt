/*
 * Builds the error component for a chat message and picks it by status code; setError only appends
 * whatever getErrorPane returns to the panel.
 */
package com.github.cyvotia.util

import com.github.cyvotia.chat.message.MessageContentPanel
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.chat.message.UpgradeNotificationComponent
import javax.swing.JComponent
import javax.swing.JPanel

class MessageUtils {
    companion object {
        fun setError(
            messageContentPanel: MessageContentPanel,
            message: String,
            modelPolicyNotificationComponent: JPanel? = null,
            code: Int? = 0,
            reason: String? = null,
            model: String? = null
        ) {
            messageContentPanel.add(getErrorPane(message, modelPolicyNotificationComponent, code, reason, model))

        }

        fun getErrorPane(
            message: String,
            modelPolicyNotificationComponent: JPanel? = null,
            code: Int? = 0,
            reason: String? = null,
            model: String? = null
        ): JComponent {
            // Code 402 always gives an upgrade notice, whatever the reason. Code 400 with reason
            // model_not_supported returns the caller's policy panel, but only when that panel and
            // model are both non-null. Every other case, including a null code, falls back to a
            // plain error notification.
            return when {
                code == 402 -> {
                    UpgradeNotificationComponent(message)
                }
                code == 400 && reason == "model_not_supported" && modelPolicyNotificationComponent != null && model != null -> {
                    modelPolicyNotificationComponent
                }
                else -> NotificationComponent(message, NotificationType.ERROR)
            }
        }

    }

}
