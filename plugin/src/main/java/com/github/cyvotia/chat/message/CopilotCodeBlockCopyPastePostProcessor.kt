/*
 * Watches copies made in editors and reports ones taken from a chat code block to the conversation
 * service as keyboard copies. It reads the block index, chat message and service from the editor's
 * user data, which must already be stored under CodeBlock's keys. It never adds transferable data,
 * so clipboard contents and pasting are unchanged.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyKind
import com.github.cyvotia.chat.message.codeblock.CodeBlock
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile

import java.awt.datatransfer.Transferable

class CopilotCodeBlockCopyPastePostProcessor(
    private val log: Logger = GitHubLogger(CopilotCodeBlockCopyPastePostProcessor::class.java),
) : CopyPastePostProcessor<TextBlockTransferableData>() {
    companion object {
        /**
         * An editor counts as a code block only when this key holds true. Both null and false skip
         * reporting.
         */
        val COPILOT_CODE_BLOCK_DATA_KEY = Key.create<Boolean>("copilot.chat.message.code.block")
    }

    override fun collectTransferableData(
        file: PsiFile,
        editor: Editor,
        startOffsets: IntArray,
        endOffsets: IntArray,
    ): List<TextBlockTransferableData> {
        if (editor.getUserData(COPILOT_CODE_BLOCK_DATA_KEY) == true) {
            val codeBlockIndex = editor.getUserData(CodeBlock.CODE_BLOCK_INDEX_KEY)
            val codeBlockChatMessage = editor.getUserData(CodeBlock.CODE_BLOCK_CHAT_MESSAGE_KEY)
            val codeBlockConversationService = editor.getUserData(CodeBlock.CODE_BLOCK_CONVERSATION_SERVICE_KEY)

            // All three user-data values and a turn id must be present, otherwise the copy goes
            // ahead without a report.
            if (codeBlockIndex != null && codeBlockChatMessage != null && codeBlockConversationService != null &&
                codeBlockChatMessage.turnId != null
            ) {
                try {
                    val copiedText = getCopiedText(file, startOffsets, endOffsets)
                    // The copied length is compared with the block's full text length. For
                    // example, copying 10 characters from a 40-character block reports 10 and 40.
                    codeBlockConversationService.copyCodeBlock(
                        CopyCodeBlockCommand(
                            codeBlockChatMessage.turnId!!,
                            codeBlockIndex,
                            CopyKind.KEYBOARD.value,
                            copiedText.length,
                            file.textLength,
                            copiedText,
                        ),
                    )
                } catch (e: Exception) {
                    log.warn("Failed to copy code block", e)
                }
            }
        }

        // Returning an empty list adds no data of this processor's own to the clipboard.
        return mutableListOf()
    }

    /**
     * Both overrides only delegate to the base class.
     */
    override fun extractTransferableData(content: Transferable): List<TextBlockTransferableData> {
        return super.extractTransferableData(content)
    }

    override fun processTransferableData(
        project: Project,
        editor: Editor,
        bounds: RangeMarker,
        caretOffset: Int,
        indented: Ref<in Boolean>,
        values: List<TextBlockTransferableData>,
    ) {
        super.processTransferableData(project, editor, bounds, caretOffset, indented, values)
    }

    private fun getCopiedText(file: PsiFile, startOffsets: IntArray, endOffsets: IntArray): String {
        var copiedText = ""
        for (i in startOffsets.indices) {
            // Caret ranges are joined with no separator. For example, ranges 0–3 and 5–7 of
            // "abcdefgh" give "abc" + "fg" = "abcfg". An offset outside the text throws, and the
            // catch above logs it.
            copiedText += file.text!!.substring(startOffsets[i], endOffsets[i])
        }
        return copiedText
    }
}
