/*
 * Declares refresh and subscribe operations on chat preconditions; calling
 * ChatPreconditionsService() returns the PreconditionsService object through the companion invoke.
 */
package com.github.cyvotia.chat.precondition

interface ChatPreconditionsService {
    fun refreshPreconditions(onComplete: suspend (ChatPreconditions) -> Unit = {})
    fun subscribeToPreconditions(subscriber: (ChatPreconditions) -> Unit): ChatPreconditionsSubscription

    companion object {
        operator fun invoke(): ChatPreconditionsService = PreconditionsService
    }
}
