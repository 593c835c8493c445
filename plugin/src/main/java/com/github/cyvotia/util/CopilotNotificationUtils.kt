/*
 * Three public entry points differ only in the NotificationType they hand to show, which builds
 * the notification in the plugin's group, posts it to the given project (which may be null) and,
 * for a positive timeout, schedules its expiry.
 */
package com.github.cyvotia.util

import com.github.cyvotia.CopilotNotifications
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import javax.swing.Timer

/**
 * Shows short balloon notifications of the plugin's notification group; with a timeout (in milliseconds) the
 * notification expires by itself.
 */
object CopilotNotificationUtils {
    /**
     * timeoutMs defaults to timeout, so callers may use either name; if both are given, timeoutMs
     * wins.
     */
    fun showInfo(project: Project?, message: String, title: String = "", timeout: Int = 0, timeoutMs: Int = timeout) =
        show(project, message, title, NotificationType.INFORMATION, timeoutMs)

    fun showWarning(project: Project?, message: String, title: String = "", timeout: Int = 0, timeoutMs: Int = timeout) =
        show(project, message, title, NotificationType.WARNING, timeoutMs)

    fun showError(project: Project?, message: String, title: String = "", timeout: Int = 0, timeoutMs: Int = timeout) =
        show(project, message, title, NotificationType.ERROR, timeoutMs)

    private fun show(project: Project?, message: String, title: String, type: NotificationType, timeoutMs: Int): Notification {
        val notification = Notification(CopilotNotifications.GROUP_ID, title, message, type)
        notification.notify(project)
        // Zero or a negative value leaves the notification until the user dismisses it.
        if (timeoutMs > 0) {
            // A Swing Timer fires on the EDT, and isRepeats = false makes expire run once.
            Timer(timeoutMs) { notification.expire() }.apply { isRepeats = false }.start()
        }
        // The notification is returned so callers can expire it themselves.
        return notification
    }
}
