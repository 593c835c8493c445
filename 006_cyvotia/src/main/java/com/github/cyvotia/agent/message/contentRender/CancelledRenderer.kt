/*
 * Shows a cancelled message as an info notification and re-lays it out whenever it becomes
 * visible.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType

import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

class CancelledRenderer : MessageContentRenderer<MessageContent.Cancelled> {
    /**
     * Identifies the content class that this renderer handles.
     */
    override val contentType = MessageContent.Cancelled::class.java

    override fun render(content: MessageContent.Cancelled): Component {
        val notificationComponent = NotificationComponent(content.message, NotificationType.INFO)
        notificationComponent.addHierarchyListener(object : HierarchyListener {
            override fun hierarchyChanged(e: HierarchyEvent) {
                // 组件显示时重新布局
                if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && notificationComponent.isShowing) {
                    notificationComponent.revalidate()
                }
            }
        })
        return notificationComponent
    }
}
