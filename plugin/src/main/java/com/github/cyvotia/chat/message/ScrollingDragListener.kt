/*
 * Contract for anything that reacts to a DragEvent, with one call per event.
 */
package com.github.cyvotia.chat.message

interface ScrollingDragListener {
    fun onDragEvent(event: DragEvent)
}
