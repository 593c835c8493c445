package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.intellij.openapi.editor.Editor

/**
 * Factory for creating diff viewer components for code block changes.
 */
object CodeBlockDiffComponentFactory {
  /**
   * Creates a diff viewer component for the given updated documents.
   *
   * Constructs a diff panel that displays a diff between the original document content
   * and the updated document content, with action panel for insertion.
   *
   * @param conversationService Service used for inserting the edited code.
   * @param turnId Identifier of the specific chat turn/exchange; can be null.
   * @param editor Editor used to anchor the diff actions (e.g., insert/apply).
   * @param updatedDocuments Non-empty list of updated documents; the first one is rendered in the diff viewer.
   * @return Configured DiffPanelContainer as a Swing component.
   * @throws NoSuchElementException if updatedDocuments is empty.
   */
  fun createDiffComponent(
    conversationService: ConversationService,
    turnId: String?,
    editor: Editor,
    updatedDocuments: List<UpdatedDocument>,
  ): DiffPanelContainer =
    DiffPanelContainer(
      onInsertCodeBlock = { insertCodeBlockCommand -> conversationService.insertCodeBlock(insertCodeBlockCommand) },
      conversationSource = conversationService.sessionController.session.source.rpcValue,
      turnId = turnId,
      editor = editor,
      updatedDocument = updatedDocuments.first(),
    )

  /**
   * Creates a diff viewer component from explicit parameters, without depending on a conversation service instance.
   *
   * @param onInsertCodeBlock Function invoked to apply the edited code (insert into target).
   * @param conversationSource Source identifier of the chat/session.
   * @param turnId Identifier of the specific chat turn/exchange; can be null.
   * @param editor Editor used to anchor the diff actions (e.g., insert/apply).
   * @param updatedDocuments Non-empty list of updated documents; the first one is rendered in the diff viewer.
   * @return Configured DiffPanelContainer as a Swing component.
   * @throws NoSuchElementException if updatedDocuments is empty.
   */
  fun createDiffComponent(
    onInsertCodeBlock: (InsertCodeBlockCommand) -> Unit,
    conversationSource: String,
    turnId: String?,
    editor: Editor,
    updatedDocuments: List<UpdatedDocument>,
  ): DiffPanelContainer =
    DiffPanelContainer(
      onInsertCodeBlock = onInsertCodeBlock,
      conversationSource = conversationSource,
      turnId = turnId,
      editor = editor,
      updatedDocument = updatedDocuments.first(),
    )
}
