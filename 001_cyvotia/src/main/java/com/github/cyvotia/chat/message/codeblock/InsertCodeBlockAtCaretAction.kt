/*
 * Copies a chat code block's text into the active editor at the caret, replacing any selection,
 * and then reports the insertion to the conversation service. The edit runs inside a write
 * command, and the caret moves afterwards to the end of the inserted text. The report is sent
 * whenever the service exists and the message has a turn id, even when no editor was found.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

/**
 * Inserts the content of a code block into the editor at the caret position, replacing any selection.
 */
class InsertCodeBlockAtCaretAction(
    private val codeBlockIndex: Int,
    private val chatMessage: ChatMessage,
    val codeBlock: CodeBlock,
    private val conversationService: ConversationService?,
    private val log: Logger = GitHubLogger(InsertCodeBlockAtCaretAction::class.java),
) : AnAction(
    CopilotBundle["copilot.chat.message.code.block.insert.action.title"],
    CopilotBundle["copilot.chat.message.code.block.insert.action.description"],
    CopilotIcons.Insert
) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without a service nothing happens at all: no text is inserted and nothing is reported.
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }

        val project = e.project
        val editor = project?.getCurrentEditor()
        val newContent = codeBlock.editorTextField.text
        editor?.let {
            val document = editor.document
            val caretModel = editor.caretModel
            // Captured before the write command and changed inside it, so the caret move below
            // uses the selection start when a selection was replaced.
            var offset = caretModel.offset

            WriteCommandAction.runWriteCommandAction(e.project) {
                val selectedContent = editor.selectionModel.selectedText
                if (selectedContent != null) {
                    document.deleteString(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
                    // The insertion point becomes the selection start, so the new text takes the
                    // place of the deleted range.
                    offset = editor.selectionModel.selectionStart
                }
                document.insertString(offset, newContent)
            }
            // For example, inserting 25 characters at offset 10 leaves the caret at offset 35.
            caretModel.moveToOffset(offset + newContent.length)
        } ?: log.debug("No editor found for project ${e.project}")

        // Both length arguments are counted from the code block text, not from what the editor now
        // holds.
        chatMessage.turnId?.let {
            conversationService.insertCodeBlock(
                InsertCodeBlockCommand(
                    conversationService.sessionController.session.source.rpcValue,
                    it,
                    codeBlockIndex,
                    newContent.length,
                    newContent.length,
                    false,
                    InsertSource.TOOLBAR.rpcValue,
                )
            )
        } ?: log.debug("Cannot insert code block without a turnId")
    }
}
