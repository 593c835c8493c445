package com.github.cyvotia.chat.precondition

/** A subscription to chat preconditions; after [unsubscribe] its subscriber gets no more values. */
interface ChatPreconditionsSubscription {
    fun unsubscribe()
}
