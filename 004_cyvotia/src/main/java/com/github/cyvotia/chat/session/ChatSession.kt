package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatFollowUps
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import com.github.cyvotia.chat.utils.toFormattedTimestamp
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * Represents a conversation session
 */
data class ChatSession(
    /**
     * The unique identifier of the session
     */
    val id: String = generateId(),
    /**
     * The unique identifier of the conversation
     */
    var conversationId: String = "",
    /**
     * The user of the session
     */
    val user: GitHubUser,
    /**
     * The timestamp when the session was created
     */
    val createdAt: Instant = Instant.getNow(),
    /**
     * The timestamp when the session was last active
     */
    var activeAt: Instant = createdAt,
    /**
     *  The timestamp when the session was last modified
     */
    var modifiedAt: Instant = createdAt,
    /**
     * The name of the session
     */
    val name: ChatSessionName = defaultName(createdAt),
    val source: ChatSessionSource = ChatSessionSource.PANEL,
    /**
     * The current input to the session
     */
    var input: String? = null,
    /**
     * The history of inputs that were sent to the session
     */
    val history: InputHistory = InputHistory(),
    /**
     * The follow-up prompt questions
     */
    var followUps: List<ChatFollowUp> = ChatFollowUps(),
    /**
     * Whether to add a welcome message to the session
     */
    val addWelcomeMessage : Boolean = true
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy, and a copy starts with
     * its own fresh list.
     */
    val messages: MutableList<ChatMessage> = mutableListOf()
    
    /**
     * A blank conversationId, including the default empty one, means no conversation has been set
     * yet.
     */
    val isInitialized: Boolean get() = !conversationId.isBlank()
    val isNotInitialized: Boolean get() = !isInitialized

    /**
     * The session controller
     */
    var controller: SessionController? = null

    /**
     * Runs on every construction, copy included, after messages is set up above.
     */
    init {
        if (addWelcomeMessage) addWelcomeMessage()
    }

    private fun addWelcomeMessage() =
        messages.add(ChatMessage.welcomeMessage(user.name))

    companion object {
        private fun generateId(): String = UUID.randomUUID().toString()
        // Built from createdAt, so the default name carries the session's creation timestamp.
        private fun defaultName(createdAt: Instant): ChatSessionName =
            ChatSessionName(
                value = "New Conversation ${toFormattedTimestamp(createdAt)}",
                source = ChatSessionNameSource.COPILOT
            )
    }
}
