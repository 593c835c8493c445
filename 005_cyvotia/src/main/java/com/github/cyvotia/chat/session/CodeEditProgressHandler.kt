/*
 * Collects code edits from conversation progress updates into the message's code diffs, wrapping
 * each edit as a CodeDiff tied to the editor given at construction; updates without edits add
 * nothing.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.codeblock.CodeDiff
import com.intellij.openapi.editor.Editor

class CodeEditProgressHandler(private val messageComponent: CopilotMessageComponent, private val editor: Editor) : ConversationProgressHandler() {
    override fun onProgress(progress: ConversationProgressValue) {
        progress.codeEdits?.let { codeEdits ->
            messageComponent.chatMessage.codeDiffs.addAll(codeEdits.map { CodeDiff(it, editor) })
        }
    }
}
