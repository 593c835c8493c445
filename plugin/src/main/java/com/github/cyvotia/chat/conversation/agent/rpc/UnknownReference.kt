package com.github.cyvotia.chat.conversation.agent.rpc

/** A reference of a type this client does not know; keeps the raw JSON text (null when it could not be read). */
data class UnknownReference(val json: String?) : Reference {
    override val type: String = "unknown"
}
