package com.github.cyvotia.ui.component

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import javax.swing.JComponent

/**
 * Makes the component swallow every mouse event (clicks, moves, drags, wheel), so nothing under
 * it reacts while it covers it.
 */
fun lockMouseInteractions(component: JComponent) {
    val consumer = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = e.consume()
        override fun mousePressed(e: MouseEvent) = e.consume()
        override fun mouseReleased(e: MouseEvent) = e.consume()
        override fun mouseEntered(e: MouseEvent) = e.consume()
        override fun mouseExited(e: MouseEvent) = e.consume()
        override fun mouseDragged(e: MouseEvent) = e.consume()
        override fun mouseMoved(e: MouseEvent) = e.consume()
        override fun mouseWheelMoved(e: MouseWheelEvent) = e.consume()
    }
    component.addMouseListener(consumer)
    component.addMouseMotionListener(consumer)
    component.addMouseWheelListener(consumer)
}
