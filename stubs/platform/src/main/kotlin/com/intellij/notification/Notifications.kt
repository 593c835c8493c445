// Stand-in for the IntelliJ Platform's Notifications: a plain host implementation, not the real platform.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface Notifications {
    fun notify(notification: Notification) {}

    object Bus {
        @JvmStatic
        @JvmOverloads
        fun notify(notification: Notification, project: Project? = null) {
            notification.project = project
            com.intellij.notification.impl.NotificationsManagerImpl.show(notification, project)
            val app = ApplicationManager.getApplicationOrNull() ?: return
            // Always uses the application bus; the platform publishes on the given project's bus
            // instead.
            app.messageBus.syncPublisher(TOPIC).notify(notification)
        }
    }

    companion object {
        @JvmField
        val TOPIC: Topic<Notifications> = Topic("Notifications", Notifications::class.java)
    }
}
