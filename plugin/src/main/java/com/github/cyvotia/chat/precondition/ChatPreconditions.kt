/*
 * Holds an overall status plus separate token, chat-enabled and reachability results, with UNKNOWN
 * as a starting value where every part is unknown.
 */
package com.github.cyvotia.chat.precondition

data class ChatPreconditions(
    val status: ChatPreconditionStatus,
    val token: ChatTokenPrecondition,
    val chatEnabled: ChatEnabledPrecondition,
    val reachability: ChatReachabilityPrecondition
) {
    fun status(): ChatPreconditionStatus = status

    companion object {
        /**
         * Data-class equality makes any all-unknown copy equal to this.
         */
        val UNKNOWN = ChatPreconditions(
            status = ChatPreconditionStatus.UNKNOWN,
            token = ChatTokenPrecondition.UNKNOWN,
            chatEnabled = ChatEnabledPrecondition.UNKNOWN,
            reachability = ChatReachabilityPrecondition.UNKNOWN
        )
    }
}
