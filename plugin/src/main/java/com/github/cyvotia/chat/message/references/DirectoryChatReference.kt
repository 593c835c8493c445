package com.github.cyvotia.chat.message.references

/** A folder given to the chat as context. */
data class DirectoryChatReference(
    override val uri: String,
) : ChatReference(ReferenceType.FILE, uri)
