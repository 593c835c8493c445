package com.github.cyvotia.chat.precondition

data class ChatTokenPrecondition(
    val status: ChatPreconditionStatus
) {
    companion object {
        /**
         * Placeholder used until a token result arrives.
         */
        val UNKNOWN = ChatTokenPrecondition(
            status = ChatPreconditionStatus.UNKNOWN
        )
    }
}
