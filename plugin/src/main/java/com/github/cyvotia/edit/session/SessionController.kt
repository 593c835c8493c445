package com.github.cyvotia.edit.session

/** Controls one edit session: its input draft, its lock while a reply runs, and stopping replies. */
interface SessionController {
    val session: EditSession

    fun getSessionInput(): String?

    fun updateInput(input: String?)

    fun isUnlocked(session: EditSession): Boolean

    fun unlockSession()

    fun stopActiveResponses(unlock: Boolean = true)
}
