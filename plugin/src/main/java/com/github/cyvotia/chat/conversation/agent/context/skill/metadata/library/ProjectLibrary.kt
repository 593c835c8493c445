package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

/**
 * A known library a project uses; the version when one is known.
 */
data class ProjectLibrary(
    val name: String,
    val version: String? = null,
)
