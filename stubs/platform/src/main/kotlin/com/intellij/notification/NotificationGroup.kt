// Stand-in for the IntelliJ Platform's NotificationGroup: a plain host implementation, not the real platform.
package com.intellij.notification

import com.intellij.openapi.project.Project
import javax.swing.Icon

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType = NotificationDisplayType.BALLOON, val isLogByDefault: Boolean = true, val toolWindowId: String? = null, val icon: Icon? = null) {
    fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, "", content, type)
    fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
    fun createNotification(title: String, content: String, type: NotificationType, listener: NotificationListener?): Notification =
        createNotification(title, content, type).setListener(listener)
    fun createNotification(type: NotificationType): Notification = Notification(displayId, "", "", type)

    companion object {
        // Never null here: an unknown id creates and registers a plain balloon group, unlike the
        // platform, which returns null for ids that are not registered.
        @JvmStatic
        fun findRegisteredGroup(id: String): NotificationGroup? = NotificationGroupManager.getInstance().getNotificationGroup(id)

        @JvmStatic
        fun balloonGroup(id: String): NotificationGroup = NotificationGroup(id)

        @JvmStatic
        fun logOnlyGroup(id: String): NotificationGroup = NotificationGroup(id, NotificationDisplayType.NONE)
    }

    @Suppress("unused") private fun keep(p: Project?) = p
}
