/*
 * Inserts a chat code block's text into the project's current editor, replacing any selection, and
 * then reports the insertion for the block's turn. The text and the turn id are read through the
 * supplied functions each time the action runs, not when it is built. The report goes to the
 * supplied callback. The secondary constructor builds these functions from a chat message, a code
 * block and a conversation service.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.message.codeblock.CodeBlock
import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

/**
 * Inserts the code block's text at the caret location in the editor. The agent chat's code blocks
 * give their text, their answer's turn and the agent's report; the classic chat's give their
 * message, block and conversation service.
 */
class InsertCodeBlockAtCaretAction(
    private val codeBlockIndex: Int,
    private val turnId: () -> String?,
    private val code: () -> String,
    private val conversationService: ((InsertCodeBlockCommand) -> Unit)?,
    private val log: Logger = GitHubLogger(InsertCodeBlockAtCaretAction::class.java),
) : AnAction(
    CopilotBundle.get("copilot.chat.message.code.block.insert.action.title"),
    CopilotBundle.get("copilot.chat.message.code.block.insert.action.description"),
    CopilotIcons.Insert,
) {
    /**
     * A null service gives a null callback, which makes the action do nothing when it runs.
     */
    constructor(codeBlockIndex: Int, chatMessage: ChatMessage, codeBlock: CodeBlock, conversationService: ConversationService?) :
        this(codeBlockIndex, { chatMessage.turnId }, { codeBlock.editorTextField.text }, conversationService?.let { service -> { service.insertCodeBlock(it) } })

    override fun actionPerformed(e: AnActionEvent) {
        // Without a callback nothing is inserted either, even when an editor is open.
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }

        val editor = e.project?.getCurrentEditor()
        val newContent = code()
        if (editor != null) {
            val document = editor.document
            val caretModel = editor.caretModel
            var offset = caretModel.offset
            // Document changes must run inside a write command so that they hold the write lock
            // and can be undone.
            WriteCommandAction.runWriteCommandAction(e.project) {
                // If user has selected text, replace it with the code content
                val selectedContent = editor.selectionModel.selectedText
                if (selectedContent != null) {
                    document.deleteString(
                        editor.selectionModel.selectionStart,
                        editor.selectionModel.selectionEnd,
                    )
                    // Insertion starts where the deleted selection began. For a selection from 10
                    // to 20 and a 5-character block, the text lands at 10 and the caret ends at
                    // 15.
                    offset = editor.selectionModel.selectionStart
                }
                document.insertString(offset, newContent)
            }
            // move the caret to the end of the inserted content
            caretModel.moveToOffset(offset + newContent.length)
        } else {
            log.debug("No editor found for project " + e.project)
        }

        // The report is still sent when no editor was found, and it carries the block index and
        // the text's length.
        val turnId = turnId()
        if (turnId != null) {
            conversationService(
                InsertCodeBlockCommand(
                    turnId,
                    codeBlockIndex,
                    newContent.length,
                    false,
                ),
            )
        } else {
            log.debug("Cannot insert code block without a turnId")
        }
    }
}
