package com.github.cyvotia.chat.message.references

/**
 * For FILE references, value holds a URL-encoded file URL.
 */
data class ChatReference(
    val type: ReferenceType,
    val value: String
)
