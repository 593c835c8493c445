package com.github.cyvotia

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

/**
 * The plugin's notifications, all in one notification group.
 */
object CopilotNotifications {
    const val GROUP_ID = "copilot.notifications"

    private val shown = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * A notification showing its whole content. With [showOnce] a notification of the same title and
     * content is shown once per session: a repeat is created already expired.
     */
    @JvmStatic
    @JvmOverloads
    fun createFullContentNotification(
        title: String,
        content: String,
        type: NotificationType = NotificationType.INFORMATION,
        showOnce: Boolean = false,
    ): Notification {
        val notification = Notification(GROUP_ID, title, content, type)
        if (showOnce && !shown.add("$title\n$content")) {
            notification.expire()
        }
        return notification
    }
}
