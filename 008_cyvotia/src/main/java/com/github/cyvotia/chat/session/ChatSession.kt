package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.GitHubUser

data class ChatSession(
    var id: String = "",
    val metadata: Any? = null,
    val history: InputHistory = InputHistory(),
    var followUps: List<ChatFollowUp> = listOf(),
    private var cachedUser: GitHubUser? = null,
    var controller: SessionController,
    val source: ChatSessionSource = ChatSessionSource.PANEL,
) {
    val messages: MutableList<ChatMessage> = mutableListOf()
    var input: String? = null

    val isInitialized: Boolean
        get() {
            // An id that is empty or only whitespace counts as not initialized.
            return id.isNotBlank()
        }

    val isNotInitialized: Boolean
        get() {
            return id.isNotBlank().not()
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
