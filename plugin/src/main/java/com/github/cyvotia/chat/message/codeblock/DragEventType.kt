/*
 * Names the three stages of a drag: before it starts, during it, and at its end.
 */
package com.github.cyvotia.chat.message.codeblock

enum class DragEventType {
    PRE_DRAG,
    DRAGGING,
    DRAG_END,
}
