package com.github.cyvotia.chat.message.references

/**
 * For FILE references, value holds a URL-encoded file URL. The agent-mode chat uses the subclasses
 * (files, selections, folders, MCP tools, web pages).
 */
open class ChatReference(
    val type: ReferenceType,
    val value: String
) {
    open val uri: String get() = value

    open val range: FileChatReferenceRange? get() = null

    override fun equals(other: Any?): Boolean =
        other is ChatReference && other.javaClass == javaClass && other.type == type && other.value == value

    override fun hashCode(): Int = 31 * type.hashCode() + value.hashCode()
}
