/*
 * Defines an edit conversation bound to one SessionController. onReply suspends while a message is
 * answered and reports progress through the handler. cancelReplies and destroyConversation end
 * replies or the whole conversation.
 */
package com.github.cyvotia.edit.conversation

import com.github.cyvotia.edit.conversation.agent.DestroyConversationResult
import com.github.cyvotia.edit.conversation.agent.rpc.command.EditsConversationDestroyCommand
import com.github.cyvotia.edit.message.EditMessage
import com.github.cyvotia.edit.session.SessionController

interface ConversationService {
    val sessionController: SessionController

    suspend fun onReply(message: EditMessage, handler: ConversationProgressHandler)

    fun cancelReplies()

    fun destroyConversation(destroyConversationCommand: EditsConversationDestroyCommand): DestroyConversationResult
}
