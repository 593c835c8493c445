/*
 * Reachability precondition with its per-check details; UNKNOWN, with an empty detail list, is the
 * placeholder used when the report has no reachability entry.
 */
package com.github.cyvotia.chat.precondition

data class ChatReachabilityPrecondition(
    val status: ChatPreconditionStatus,
    val details: List<ChatReachabilityDetail>
) {
    companion object {
        val UNKNOWN = ChatReachabilityPrecondition(
            status = ChatPreconditionStatus.UNKNOWN,
            details = emptyList()
        )
    }
}
