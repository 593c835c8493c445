package com.github.cyvotia.chat.session

/**
 * Enum class representing the source of a chat session.
 * PANEL - The chat session is coming from the panel entry point.
 * INLINE - The chat session is coming from the inline entry point.
 *
 * @param str The source of the chat session as a string.
 */
enum class ChatSessionSource(val str: String) {
    /**
     * str holds the lowercase text form of each entry point.
     */
    PANEL("panel"),
    INLINE("inline"),
}
