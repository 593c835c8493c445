/*
 * Pastes the current text of a chat code block at the caret of the project's current editor,
 * replacing any selection in a single write command, then moves the caret past the pasted text.
 * When the message has a turnId it also reports the insertion (turn, block index, character count)
 * to the conversation service.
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
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

class InsertCodeBlockAtCaretAction(
    private val codeBlockIndex: Int,
    private val chatMessage: ChatMessage,
    val codeBlock: CodeBlock,
    private val conversationService: ConversationService?,
    private val log: Logger = GitHubLogger(InsertCodeBlockAtCaretAction::class.java),
) : AnAction(
    CopilotBundle.get("copilot.chat.message.code.block.insert.action.title"),
    CopilotBundle.get("copilot.chat.message.code.block.insert.action.description"),
    CopilotIcons.Insert,
) {
    /**
     * Requests that this action's updates run on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Without a conversation service the action does nothing at all, not even the editor
        // insert.
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }

        val project = e.project
        val editor = if (project != null) {
            getCurrentEditor(project)
        } else {
            null
        }

        // This same text is both inserted and counted as totalWrittenCharacters below.
        val newContent = codeBlock.editorTextField.text

        if (editor != null) {
            val document = editor.document
            val caretModel = editor.caretModel
            val currentPosition = caretModel.offset

            // The insertion point starts at the caret and is changed inside the write command only
            // when a selection exists.
            var offset = currentPosition
            // The delete and insert run as one write command, so the document change happens under
            // write access and undoes in one step.
            WriteCommandAction.runWriteCommandAction(e.project) {
                val selectedContent = editor.selectionModel.selectedText
                if (selectedContent != null) {
                    document.deleteString(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
                    // A selection moves the insertion point to where the selection began, e.g.
                    // caret 40 with selection 10..20 inserts at 10.
                    offset = editor.selectionModel.selectionStart
                }
                document.insertString(offset, newContent)
            }

            // Runs after the write command and places the caret after the new text, e.g. offset 10
            // plus 25 characters gives 35.
            caretModel.moveToOffset(offset + newContent.length)
        } else {
            log.debug("No editor found for project $project")
        }

        // If there is a turnId, perform the insertCodeBlock operation, otherwise only log it
        val turnId = chatMessage.turnId
        // errorsEncountered is always reported as false from this path.
        if (turnId != null) {
            conversationService.insertCodeBlock(
                InsertCodeBlockCommand(
                    turnId = turnId,
                    codeBlockIndex = codeBlockIndex,
                    totalWrittenCharacters = newContent.length,
                    errorsEncountered = false,
                )
            )
        } else {
            log.debug("Cannot insert code block without a turnId")
        }
    }
}
