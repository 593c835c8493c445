/*
 * Declares the chat's conversation operations around a shared SessionController. A suspending
 * reply streams its results through a ConversationProgressHandler and can be cancelled. Plain
 * calls rate messages, copy or insert code blocks and delete turns, each returning its own result
 * type.
 */
package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.CopyCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.DeleteTurnResult
import com.github.cyvotia.chat.conversation.agent.InsertCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.RateConversationMessageResult
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.SessionController

interface ConversationService {
    val sessionController: SessionController

    /**
     * This returns Unit, so the reply's progress, completion and errors reach the caller only
     * through the handler's callbacks.
     */
    suspend fun onReply(message: ChatMessage, handler: ConversationProgressHandler)

    fun cancelReplies()

    fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult

    fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult

    fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult

    fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult
}
