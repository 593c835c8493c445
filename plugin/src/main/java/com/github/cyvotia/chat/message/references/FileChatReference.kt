package com.github.cyvotia.chat.message.references

/**
 * A file given to or used by the chat; with a range, only those lines of it (a selection).
 */
data class FileChatReference(
    override val uri: String,
    override val range: FileChatReferenceRange? = null,
) : ChatReference(ReferenceType.FILE, uri)
