package com.github.cyvotia.chat.precondition

import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.subscribe

interface ChatPreconditionsListener {
    fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit)

    companion object : ChatPreconditionsListener {
        // The last value forwarded by any subscription. It is null until the first event.
        private var preconditions: ChatPreconditions? = null

        override fun onPreconditions(block: (preconditions: ChatPreconditions) -> Unit) {
            // Each call adds another application-level subscription, and nothing here
            // unsubscribes.
            var last: ChatPreconditions? = null
            application().subscribe(ChatPreconditionsEventing.topic, ChatPreconditionsEventing { preconditions ->
                // only forward preconditions that differ from the last ones seen by this block
                if (preconditions != last) {
                    last = preconditions
                    this.preconditions = preconditions
                    block(preconditions)
                }
            })
        }
    }
}
