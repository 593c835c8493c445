package com.github.cyvotia.chat.message

/**
 * Removes a message (and its turn) when the user deletes it.
 */
fun interface DeleteMessage {
    fun delete(messageComponent: MessageComponent)
}
