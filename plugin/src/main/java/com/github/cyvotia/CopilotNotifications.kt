package com.github.cyvotia

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType

/**
 * The plugin's notifications, all in one notification group.
 */
object CopilotNotifications {
    const val GROUP_ID = "copilot.notifications"

    private val live = java.util.concurrent.ConcurrentHashMap<String, Notification>()

    /**
     * A notification showing its whole content. With [showOnce] a notification of the same title and
     * content shows once at a time: a new one expires the earlier one that is still live, so the new one
     * is always shown and the earlier one's expiry callbacks run.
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
        if (showOnce) {
            val key = "$title\n$content"
            live.put(key, notification)?.expire()
            notification.whenExpired { live.remove(key, notification) }
        }
        return notification
    }
}
