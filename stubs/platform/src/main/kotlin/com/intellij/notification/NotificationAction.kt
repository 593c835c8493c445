// Stand-in for the IntelliJ Platform's NotificationAction: a plain host implementation, not the real platform.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

abstract class NotificationAction(text: String?) : DumbAwareAction(text) {
    abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

    override fun actionPerformed(e: AnActionEvent) {
        val n = e.getData(NOTIFICATION_KEY) ?: return
        actionPerformed(e, n)
    }

    companion object {
        @JvmField
        val NOTIFICATION_KEY: com.intellij.openapi.actionSystem.DataKey<Notification> = com.intellij.openapi.actionSystem.DataKey.create("Notification")

        @JvmStatic
        fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) = action.run()
        }

        @JvmStatic
        fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) {
                notification.expire()
                action.run()
            }
        }

        @JvmStatic
        fun create(text: String, action: (AnActionEvent, Notification) -> Unit): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
        }
    }
}
