package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Told when files of a project are created, deleted, moved or copied.
 */
interface FileListener {
    fun onCreateOrDelete()
}
