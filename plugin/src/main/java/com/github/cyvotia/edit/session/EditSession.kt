package com.github.cyvotia.edit.session

import com.github.cyvotia.chat.session.InputHistory

/** An edit session: the agent's edits-conversation id once created, and the inputs sent in it. */
class EditSession {
    var id: String? = null

    val history = InputHistory()

    val isNotInitialized: Boolean
        get() = id == null
}
