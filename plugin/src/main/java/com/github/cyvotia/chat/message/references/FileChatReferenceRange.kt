package com.github.cyvotia.chat.message.references

/** Lines and characters of a selection inside a file, both 0-based. */
data class FileChatReferenceRange(
    val start: FileChatReferencePosition,
    val end: FileChatReferencePosition,
)
