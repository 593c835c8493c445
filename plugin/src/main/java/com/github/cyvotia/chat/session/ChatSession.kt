package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import com.github.cyvotia.chat.utils.toFormattedTimestamp
import java.util.UUID
import kotlinx.datetime.Instant

data class ChatSession(
    /** The key of the session in the session store. */
    var id: String = UUID.randomUUID().toString(),
    val metadata: Any? = null,
    val history: InputHistory = InputHistory(),
    var followUps: List<ChatFollowUp> = listOf(),
    private var cachedUser: GitHubUser? = null,
    var controller: SessionController,
    val source: ChatSessionSource = ChatSessionSource.PANEL,
    /** The agent's conversation, created with the first message; blank until then. */
    var conversationId: String = "",
    val createdAt: Instant = Instant.getNow(),
    var activeAt: Instant = createdAt,
    var modifiedAt: Instant = createdAt,
    var name: ChatSessionName = ChatSessionName("New Conversation ${createdAt.toFormattedTimestamp()}", ChatSessionNameSource.COPILOT),
) {
    val messages: MutableList<ChatMessage> = mutableListOf()
    var input: String? = null

    val isInitialized: Boolean
        get() {
            // A conversation id that is empty or only whitespace counts as not initialized.
            return conversationId.isNotBlank()
        }

    val isNotInitialized: Boolean
        get() {
            return conversationId.isNotBlank().not()
        }

    var user: GitHubUser
        get() {
            // First read with no user set caches a default GitHubUser, so the getter never returns
            // null.
            if (cachedUser == null) {
                cachedUser = GitHubUser()
            }
            // A new GitHubUser is built from name and icon on every read, so the returned object
            // is never the cached instance.
            return GitHubUser(cachedUser!!.name, cachedUser!!.icon)
        }

        set(value) {
            cachedUser = value
        }
}
