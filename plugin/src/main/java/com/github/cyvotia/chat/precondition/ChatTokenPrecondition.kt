/*
 * Token precondition status plus an optional app id; the UNKNOWN placeholder carries no app id.
 */
package com.github.cyvotia.chat.precondition

data class ChatTokenPrecondition(
    val status: ChatPreconditionStatus,
    val githubAppId: String? = null
) {
    companion object {
        val UNKNOWN = ChatTokenPrecondition(
            status = ChatPreconditionStatus.UNKNOWN
        )
    }
}
