/*
 * Keeps a set of component and handler pairs and, on every mouse motion event anywhere in the
 * application, tells each displayed target whether the pointer is inside its screen bounds. The
 * AWT listener is installed once, when this object is first used.
 */
package com.github.cyvotia.chat.utils.mouse

import java.awt.AWTEvent
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.AWTEventListener

object GlobalMouseEventService {
    fun addOnMouseOverListener(onMouseOverListener: GlobalMouseEventListener) {
        globalMouseEventListeners.add(onMouseOverListener)
    }

    fun removeOnMouseOverListener(onMouseOverListener: GlobalMouseEventListener) {
        globalMouseEventListeners.remove(onMouseOverListener)
    }

    /**
     * Data class equality makes removal match on target and action, and a duplicate pair is stored
     * only once.
     */
    private val globalMouseEventListeners = mutableSetOf<GlobalMouseEventListener>()

    private val awtEventListener = AWTEventListener {
        // Skips the pointer query when nothing is registered.
        if (globalMouseEventListeners.isNotEmpty()) {
            val mousePosition = MouseInfo.getPointerInfo().location
            for (listener in globalMouseEventListeners) {
                // locationOnScreen needs a showing component, so hidden targets are skipped and
                // get neither callback.
                if (listener.target.isShowing && listener.target.isVisible) {
                    val targetBounds = Rectangle(listener.target.locationOnScreen, listener.target.size)
                    if (targetBounds.bounds.contains(mousePosition)) {
                        // Either callback fires on every motion event, not just when the edge is
                        // crossed, so handlers must tolerate repeated calls.
                        listener.action.onMouseOver()
                    } else {
                        listener.action.onMouseOutside()
                    }
                }
            }
        }
    }

    init {
        val tk = Toolkit.getDefaultToolkit()
        tk.addAWTEventListener(awtEventListener, AWTEvent.MOUSE_MOTION_EVENT_MASK)
    }
}
