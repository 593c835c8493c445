package com.github.cyvotia.chat.conversation.agent.rpc

/** A precondition of a type this client does not know; its status is unknown. */
data class UnknownPrecondition(override val type: String) : Precondition {
    override val status: String = "unknown"
}
