/*
 * Subclasses override only the callback they need, since the service calls one or the other on
 * every mouse move over a displayed target.
 */
package com.github.cyvotia.chat.utils.mouse

/**
 * A convenience adapter for [MouseEventHandler] that provides empty default implementations.
 */
abstract class MouseEventHandlerAdapter : MouseEventHandler {
    override fun onMouseOver() {
        // Default implementation does nothing
    }

    override fun onMouseOutside() {
        // Default implementation does nothing
    }
}
