package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import com.intellij.openapi.Disposable
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * As a data class, equality, hashCode and copy use only the constructor properties, so messages
 * and controller are ignored when two sessions are compared.
 */
data class ChatSession(
  val id: String = generateId(),
  var conversationId: String = "",
  val user: GitHubUser = GitHubUser(),
  val createdAt: Instant = Instant.getNow(),
  var activeAt: Instant = createdAt,
  var modifiedAt: Instant = createdAt,
  val name: ChatSessionName = defaultName(),
  val source: ChatSessionSource = ChatSessionSource.PANEL,
  var input: String? = null,
  val history: InputHistory = InputHistory(),
  var followUps: List<ChatFollowUp> = emptyList(),
  val addWelcomeMessage: Boolean = true

) : Disposable {

    /**
     * Set of messages participating in this session.
     */
    val messages: MutableList<ChatMessage> = mutableListOf()

    /**
     * Quick access to controller for this session.
     * Will initially be null but set during creation of Controller.
     */
    var controller: SessionController? = null

    /**
     * Welcome message to let the user know that the chat window is live.
     */
    init {
        // This also runs on copy(), so a copy gets a fresh message list holding only the welcome
        // message, not the original's messages.
        if (addWelcomeMessage) {
            addWelcomeMessage()
        }
    }

    /**
     * A session is initialized when the conversation id is not blank.
     */
    val isInitialized: Boolean
        get() = conversationId.isNotBlank()

    /**
     * A session is not initialized when the conversation id is blank.
     */
    val isNotInitialized: Boolean
        get() = !isInitialized

    /**
     * Adds a welcome message to the session.
     */
    private fun addWelcomeMessage() {
        // The user name is read once here, so a later change to the user is not reflected in the
        // message.
        this.messages.add(ChatMessage.welcomeMessage(this.user.name))
    }

    override fun dispose() {
        // no-op
    }

    companion object {

        /**
         * Create new session unique Id.
         */
        private fun generateId() = UUID.randomUUID().toString()

        /**
         * Default name of the conversation.
         */
        private fun defaultName() = ChatSessionName("New Conversation", ChatSessionNameSource.COPILOT)
    }

}
