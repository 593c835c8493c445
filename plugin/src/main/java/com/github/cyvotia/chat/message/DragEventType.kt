package com.github.cyvotia.chat.message

/**
 * Enumeration of possible dragging events.
 */
enum class DragEventType {
    /**
     * The order of these constants fixes their ordinal values, so reordering changes any
     * ordinal-based comparisons.
     */
    PRE_DRAG,
    DRAGGING,
    DRAG_END
}
