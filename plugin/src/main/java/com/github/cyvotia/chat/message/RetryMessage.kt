package com.github.cyvotia.chat.message

/**
 * Sends again the request whose answer the given message component shows.
 */
fun interface RetryMessage {
    fun retry(messageComponent: MessageComponent)
}
