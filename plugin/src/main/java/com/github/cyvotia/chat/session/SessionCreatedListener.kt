/*
 * Callback told of a newly created chat session through its controller.
 */
package com.github.cyvotia.chat.session

fun interface SessionCreatedListener {
    fun onSessionCreated(chatSessionController: ChatSessionController)
}
