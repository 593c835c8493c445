/*
 * One end of a FileChatReferenceRange: a line and a character offset within that line.
 */
package com.github.cyvotia.chat.message.references

data class FileChatReferencePosition(
    val line: Int,
    val character: Int,
)
