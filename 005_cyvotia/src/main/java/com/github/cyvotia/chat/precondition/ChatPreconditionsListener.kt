package com.github.cyvotia.chat.precondition

import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe

interface ChatPreconditionsListener {
    fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit)

    companion object : ChatPreconditionsListener {
        // The last value forwarded. It is null until the first event, so the first event always
        // passes the check.
        private var preconditions: ChatPreconditions? = null

        override fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit) {
            // Each call adds another application-level subscription, and nothing here
            // unsubscribes.
            application().subscribe(ChatPreconditionsEventing.topic, ChatPreconditionsEventing { preconditions ->
                // only forward preconditions that differ from the last ones seen
                if (preconditions != this.preconditions) {
                    this.preconditions = preconditions
                    block(preconditions)
                }
            })
        }
    }
}
