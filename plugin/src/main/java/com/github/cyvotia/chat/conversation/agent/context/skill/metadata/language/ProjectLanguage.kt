package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

/**
 * A project's language and, when known, its version.
 */
data class ProjectLanguage(
    val language: Language,
    val version: String?,
)
