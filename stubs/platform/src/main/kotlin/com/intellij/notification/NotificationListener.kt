// Stand-in for the IntelliJ Platform's NotificationListener: a plain host implementation, not the real platform.
package com.intellij.notification

import javax.swing.event.HyperlinkEvent

fun interface NotificationListener {
    fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)

    companion object {
        /** Opens a clicked link's address in the browser and expires the notification. */
        @JvmField
        val URL_OPENING_LISTENER = NotificationListener { notification, event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                com.intellij.ide.BrowserUtil.browse(event.url?.toString() ?: event.description)
                notification.expire()
            }
        }
    }
}
