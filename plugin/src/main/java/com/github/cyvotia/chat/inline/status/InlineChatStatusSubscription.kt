package com.github.cyvotia.chat.inline.status

/**
 * A subscription to inline chat status changes; unsubscribe stops the notifications.
 */
interface InlineChatStatusSubscription {
    fun unsubscribe()
}
