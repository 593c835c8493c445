// Stand-in for the IntelliJ Platform's NotificationListener: a plain host implementation, not the real platform.
package com.intellij.notification

import javax.swing.event.HyperlinkEvent

fun interface NotificationListener {
    fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)
}
