/*
 * Renders a cancelled message as an informational notification with the localized cancelled text.
 * The attached hierarchy listener removes itself the first time the notification actually appears
 * on screen.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.MessageContent.Cancelled
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.intellij.openapi.Disposable
import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

class CancelledRenderer : MessageContentRenderer<Cancelled> {
    override fun getContentType() = Cancelled::class.java

    override fun render(content: Cancelled, parentDisposable: Disposable): Component {
        val cancelledMessage = CopilotBundle.get("copilot.chat.message.cancelled.text")
        val notification = NotificationComponent(cancelledMessage, NotificationType.INFO)
        notification.addHierarchyListener(object : HierarchyListener {
            // changeFlags is a bit mask, so the check needs both the SHOWING_CHANGED bit and
            // isShowing being true; hierarchy changes before the component is visible keep the
            // listener attached.
            override fun hierarchyChanged(e: HierarchyEvent) {
                // Once the notification is shown, the listener is no longer needed
                if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && notification.isShowing) {
                    notification.removeHierarchyListener(this)
                }
            }
        })
        return notification
    }
}
