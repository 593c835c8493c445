package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.intellij.openapi.editor.Editor

/** The documents the agent rewrote for a reply, with the editor the request came from (the diff is shown against it). */
data class DocumentDiff(
    val updatedDocuments: List<UpdatedDocument>,
    val editor: Editor,
)
