package com.github.cyvotia.chat.conversation.agent.rpc.command

/** A piece of a file to review: its url and path, the text and its 1-based first and last line. */
data class CodeSnippet(
    val url: String,
    val path: String,
    val content: String,
    val startLine: Int,
    val endLine: Int,
)
