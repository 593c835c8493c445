/*
 * Records copies taken from editors tagged as Copilot chat code blocks and reports later pastes of
 * that text to the conversation backend. On copy, collectTransferableData reads the block index,
 * chat message and conversation service from the editor's user data, queues a TextBlockContext in
 * CopyPasteService and sends a copy command. On paste, extractTransferableData reads the clipboard
 * string, asks CopyPasteService for a matching context and, if one exists, sends an insert
 * command. CopyPasteService is the state shared between the two hooks, so a paste can only be
 * reported after a copy has queued a context.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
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
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/**
 * [CopyPastePostProcessor] implementation that captures copy/paste events for Copilot code blocks.
 *
 * It listens for copy operations originating from Copilot code blocks, records the copied content
 * (and related metadata) in the [CopyPasteService], and opportunistically reports acceptance of
 * suggestions back to the conversation backend during subsequent paste operations.
 *
 * Lifecycle:
 * - [collectTransferableData] executes when a selection is copied; it checks for Copilot metadata
 *   attached to the editor and, if found, queues a [TextBlockContext].
 * - [processTransferableData] is invoked with the collected data during paste; currently it
 *   delegates to the superclass implementation.
 * - [extractTransferableData] runs against the system clipboard to detect Copilot-originated
 *   content and report insertion analytics.
 */
class CopilotCodeBlockCopyPastePostProcessor(
  private val log: Logger = GitHubLogger(CopilotCodeBlockCopyPastePostProcessor::class.java),
) : CopyPastePostProcessor<TextBlockTransferableData>() {

  /**
   * Invoked when content is copied within the editor. If the selection originates from a Copilot
   * code block, this records the pending copy context so that a later paste can be correlated with
   * the source suggestion and report analytics to the backend.
   *
   * @param file The PSI file containing the copied text.
   * @param editor The editor instance where the copy occurred.
   * @param startOffsets Array of start offsets for each selected text region.
   * @param endOffsets Array of end offsets for each selected text region.
   * @return Empty list. The copy is only recorded, no transferable data is added.
   */
  override fun collectTransferableData(
    file: PsiFile,
    editor: Editor,
    startOffsets: IntArray,
    endOffsets: IntArray,
  ): List<TextBlockTransferableData> {
    // A missing key gives null, which does not equal true, so untagged editors skip straight to
    // the empty result.
    if (editor.getUserData(COPILOT_CODE_BLOCK_DATA_KEY) == true) {
      // Extract code block information from the editor's user data
      val codeBlockIndex = editor.getUserData(CodeBlock.CODE_BLOCK_INDEX_KEY)
      val codeBlockChatMessage = editor.getUserData(CodeBlock.CODE_BLOCK_CHAT_MESSAGE_KEY)
      val codeBlockConversationService = editor.getUserData(CodeBlock.CODE_BLOCK_CONVERSATION_SERVICE_KEY)

      // turnId is checked here because the command below dereferences it with !!; if any value is
      // missing, the copy is ignored and nothing is logged.
      if (
        codeBlockIndex != null &&
          codeBlockChatMessage != null &&
          codeBlockConversationService != null &&
          codeBlockChatMessage.turnId != null
      ) {
        // The context is queued before the copy command is sent, so if the command throws, the
        // queued context still stays available for a later paste.
        try {
          // Extract the copied content from the file using the provided offsets
          val copiedContent = getCopiedText(file, startOffsets, endOffsets)

          // Add the copied content to the context service for later retrieval
          CopyPasteService.queueCopyContext(
            TextBlockContext(
              content = copiedContent,
              conversationService = codeBlockConversationService,
              chatMessage = codeBlockChatMessage,
              codeBlockIndex = codeBlockIndex,
              totalCharacters = file.textLength,
            )
          )

          // Send copy code block event to agent for tracking
          codeBlockConversationService.copyCodeBlock(
            CopyCodeBlockCommand(
              conversationSource = codeBlockConversationService.sessionController.session.source.rpcValue,
              turnId = codeBlockChatMessage.turnId!!,
              codeBlockIndex = codeBlockIndex.toInt(),
              copySource = CopySource.KEYBOARD.rpcValue,
              copiedCharacters = copiedContent.length,
              totalCharacters = file.textLength,
              copiedText = copiedContent
            )
          )

        } catch (e: Exception) {
          // Any failure, including a bad offset in getCopiedText, ends up here, and the method
          // still returns its empty list.
          log.warn("Failed to copy code block", e)
        }
      }
    }

    // Return empty list - we just want to capture the copy event
    return mutableListOf<TextBlockTransferableData>()
  }

  /**
   * Paste-side hook that passes the values on to the superclass unchanged; this processor never
   * supplies any values, because both collecting hooks return empty lists.
   */
  override fun processTransferableData(
    project: Project,
    editor: Editor,
    bounds: RangeMarker,
    caretOffset: Int,
    indented: Ref<in Boolean?>,
    values: List<TextBlockTransferableData>,
  ) {
    // do nothing - we just want to capture the copy event
    super.processTransferableData(project, editor, bounds, caretOffset, indented, values)
  }

  /**
   * Code that creates code-block editors sets this key on them; only the value true enables
   * capture.
   */
  companion object {
    // Constant: Key used to tag editors created from Copilot code blocks so copy events can be filtered
    val COPILOT_CODE_BLOCK_DATA_KEY: Key<Boolean> = Key.create("copilot.chat.message.code.block")
  }

  /**
   * Scans the system clipboard for Copilot-originated content when a paste occurs. If the paste is
   * correlated with a prior copy context, this method reports insertion analytics back to the
   * conversation service.
   *
   * @param transferable The transferable content from the system clipboard.
   * @return Empty list. Primary responsibility is analytics capture.
   */
  override fun extractTransferableData(transferable: Transferable): List<TextBlockTransferableData> {
    // getTransferData throws UnsupportedFlavorException when the clipboard has no string flavor,
    // and the cast throws if the data is not a String; both are caught below.
    try {
      // Handle paste events - get the actual pasted text from the clipboard
      val clipboardText = transferable.getTransferData(DataFlavor.stringFlavor) as String
      // Matching is left entirely to CopyPasteService using the full clipboard text; a null result
      // means the paste is not reported.
      val copyPasteContext = CopyPasteService.getCopyContext(clipboardText)


      // totalCharacters is the length of the copied text and totalCharactersInBlock is the length
      // of the whole code-block file; copying 12 characters from a 40-character block sends 12 and
      // 40.
      if (copyPasteContext != null) {
        // code block was inserted from copilot suggestion
        copyPasteContext.conversationService.insertCodeBlock(
          InsertCodeBlockCommand(
            conversationSource = copyPasteContext.conversationService.sessionController.session.source.rpcValue,
            turnId = copyPasteContext.chatMessage.turnId!!,
            codeBlockIndex = copyPasteContext.codeBlockIndex,
            totalCharacters = copyPasteContext.content.length,
            totalCharactersInBlock = copyPasteContext.totalCharacters,
            isFollowUp = false,
            insertType = InsertSource.KEYBOARD.rpcValue
          )
        )
      }
    } catch (e: Exception) {
      // Logging instead of rethrowing means a clipboard or RPC failure never interrupts the paste.
      log.warn("Failed to capture suggestion acceptance for paste event", e)
    }

    return emptyList()
  }

  /**
   * Reconstructs the text that will be copied by concatenating each selected range from the PSI file.
   *
   * @param file The PSI file containing the original document.
   * @param startOffsets Start offsets for the selection ranges.
   * @param endOffsets End offsets for the selection ranges.
   * @return The concatenated text representing the full copy payload.
   */
  private fun getCopiedText(
    file: PsiFile,
    startOffsets: IntArray,
    endOffsets: IntArray,
  ): String {
    // Regions are joined with no separator; starts [0, 10] and ends [4, 15] give text[0,4) +
    // text[10,15), which is 9 characters.
    var copiedText = ""
    // endOffsets is indexed by the positions of startOffsets, so it must have at least as many
    // entries.
    for (i in startOffsets.indices) {
      val startOffset = startOffsets[i]
      val endOffset = endOffsets[i]
      // substring throws if an offset lies outside the file text or if a start is greater than its
      // end; the caller catches this.
      copiedText += file.text.substring(startOffset, endOffset)
    }
    // The length of this string is sent as copiedCharacters, and the string itself is used later
    // to match pastes.
    return copiedText
  }
}
