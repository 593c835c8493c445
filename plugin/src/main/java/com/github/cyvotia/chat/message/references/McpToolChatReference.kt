package com.github.cyvotia.chat.message.references

/** A tool of an MCP server given to the chat as context. */
data class McpToolChatReference(
    override val uri: String,
    val name: String? = null,
    val server: String? = null,
    val description: String? = null,
) : ChatReference(ReferenceType.LABEL, uri)
