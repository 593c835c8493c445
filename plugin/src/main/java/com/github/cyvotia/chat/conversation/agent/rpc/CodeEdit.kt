/*
 * Carries one code edit: mode, code block, start/end offsets and the updated document.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

data class CodeEdit(
    val mode: String,
    val codeblock: String,
    val start: Int,
    val end: Int,
    val updatedDocument: UpdatedDocument,
)
