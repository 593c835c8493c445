/*
 * Turns mouse press, drag and release events on a component into PRE_DRAG, DRAGGING and DRAG_END
 * drag events. These are sent to CodeBlockDragListener together with the optional session
 * controller. Events are forwarded only while the component is showing on screen, so a hidden or
 * removed component sends nothing.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.session.SessionController

import java.awt.Component
import java.awt.event.MouseEvent

import javax.swing.event.MouseInputAdapter

open class ScrollPaneDragScroller(
    private val component: Component,
    private val sessionController: SessionController?
): MouseInputAdapter() {

    /**
     * The event is asserted non-null with !!, so a null event throws instead of being forwarded.
     */
    override fun mousePressed(e: MouseEvent?) {
        if (component.isShowing) {
            CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragType = DragEventType.PRE_DRAG,
                    source = component,
                    mouseEvent = e!!,
                    sessionController = sessionController
                )
            )
        }
    }

    override fun mouseReleased(e: MouseEvent?) {
        if (component.isShowing) {
            CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragType = DragEventType.DRAG_END,
                    source = component,
                    mouseEvent = e!!,
                    sessionController = sessionController
                )
            )
        }

        // Only the release handler calls through to the adapter's own method, after the drag end
        // has been sent.
        super.mouseReleased(e)
    }

    override fun mouseDragged(e: MouseEvent?) {
        if (component.isShowing) {
            CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragType = DragEventType.DRAGGING,
                    source = component,
                    mouseEvent = e!!,
                    sessionController = sessionController
                )
            )
        }
    }
}
