package com.github.cyvotia.chat.message

// Enum to represent scrolling direction
enum class ScrollType {
    UP,
    DOWN,
    /**
     * NONE stands for neither up nor down.
     */
    NONE
}
