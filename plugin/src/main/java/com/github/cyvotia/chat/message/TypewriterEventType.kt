/*
 * TypeWriter queue events: text chunks, end of updates, then completion listeners.
 */
package com.github.cyvotia.chat.message

enum class TypewriterEventType {
    ADD_TEXT,
    DONE,
    EXECUTE_ON_COMPLETE_LISTENERS
}
