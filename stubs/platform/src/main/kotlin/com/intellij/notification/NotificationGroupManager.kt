// Stand-in for the IntelliJ Platform's NotificationGroupManager: a plain host implementation, not the real platform.
package com.intellij.notification

import java.util.concurrent.ConcurrentHashMap

/** The `<notificationGroup>`s of plugin.xml (registered at boot) and groups asked for by id. */
open class NotificationGroupManager {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    fun register(group: NotificationGroup) { groups[group.displayId] = group }

    fun getNotificationGroup(groupId: String): NotificationGroup = groups.getOrPut(groupId) { NotificationGroup(groupId) }

    fun isGroupRegistered(groupId: String): Boolean = groups.containsKey(groupId)

    val registeredNotificationGroups: Collection<NotificationGroup> get() = groups.values

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
