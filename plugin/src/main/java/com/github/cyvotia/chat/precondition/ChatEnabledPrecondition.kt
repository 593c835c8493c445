package com.github.cyvotia.chat.precondition

data class ChatEnabledPrecondition(
    val status: ChatPreconditionStatus
) {
    companion object {
        /**
         * Placeholder used until a chat-enabled result arrives.
         */
        val UNKNOWN = ChatEnabledPrecondition(
            status = ChatPreconditionStatus.UNKNOWN
        )
    }
}
