package com.github.cyvotia.chat.session

/**
 * Enum class representing the source of chat session name.
 * USER - The name of the chat session is set by the user.
 * COPILOT - The name of the chat session is set by the Copilot.
 *
 * @param value The source of the chat session name as a string.
 */
enum class ChatSessionNameSource(val value: String) {
    /**
     * The rename handler uses isUser to keep user-chosen names from being replaced by COPILOT
     * names.
     */
    USER("user"),
    COPILOT("copilot"),
    ;

    /**
     * @return `true` if the chat session name source is USER
     */
    fun isUser() = this.equals(USER)

    /**
     * @return `true` if the chat session name source is not USER
     */
    fun isNotUser() = !isUser()

    /**
     * @return `true` if the chat session name source is COPILOT
     */
    fun isCopilot() = this.equals(COPILOT)

    /**
     * @return `true` if the chat session name source is not COPILOT
     */
    fun isNotCopilot() = !isCopilot()
}
